/*
 * Runs an MSBuild command through the command runner with an added -getResultOutputFile argument
 * that points at a fresh temp file. It then reads that file as exactly one JSON object and passes
 * it to the caller's decoder. Problems are returned as a space-joined failure string, not thrown.
 * A nonzero exit code is kept next to either the decoded value or a failure detail.
 */
package com.jetbrains.qodana.codegraph.external.dotnet.framework.msbuild

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.jetbrains.qodana.codegraph.external.CommandRunner
import com.jetbrains.qodana.codegraph.external.common.JsonSupport
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

internal class MsbuildJsonQuery(
    private val commandRunner: CommandRunner,
) {
    fun <T> execute(
        command: List<String>,
        workingDirectory: Path,
        decode: (JsonNode) -> T,
    ): MsbuildQueryResult<T> {
        val outputFile = try {
            Files.createTempFile("repograph-msbuild-", ".json")
        } catch (e: IOException) {
            return MsbuildQueryResult(value = null, failure = "result-file-io=${e::class.java.simpleName}")
        }
        var commandFailure: String? = null
        return try {
            val run = commandRunner.run(command + "-getResultOutputFile:$outputFile", workingDirectory)
            // A nonzero exit does not stop decoding: exit 1 with a valid file yields the value
            // plus failure "exit=1".
            commandFailure = run.exitCode.takeIf { it != 0 }?.let { "exit=$it" }
            // With an absent or empty file this gives "exit=1 missing-json-result", or just
            // "missing-json-result" when the exit code was 0.
            if (!Files.exists(outputFile) || Files.size(outputFile) == 0L) {
                return MsbuildQueryResult(value = null, failure = listOfNotNull(commandFailure, "missing-json-result").joinToString(" "))
            }
            // FAIL_ON_TRAILING_TOKENS turns any content after the first JSON value into a
            // JsonProcessingException.
            val json = Files.newInputStream(outputFile).use { input ->
                JsonSupport.mapper.reader()
                    .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                    .readTree(input)
            }
            // An IllegalArgumentException from this check or from decode is reported as
            // invalid-result with its message.
            require(json != null && json.isObject) { "expected JSON object" }
            MsbuildQueryResult(value = decode(json), failure = commandFailure)
        } catch (e: JsonProcessingException) {
            failureResult(commandFailure, "invalid-json-result=${e::class.java.simpleName}")
        } catch (e: IOException) {
            failureResult(commandFailure, "result-file-io=${e::class.java.simpleName}")
        } catch (e: IllegalArgumentException) {
            failureResult(commandFailure, "invalid-result=${e.message}")
        } finally {
            Files.deleteIfExists(outputFile)
        }
    }

    /**
     * The exit failure, when present, always comes before the detail.
     */
    private fun <T> failureResult(commandFailure: String?, detail: String): MsbuildQueryResult<T> =
        MsbuildQueryResult(value = null, failure = listOfNotNull(commandFailure, detail).joinToString(" "))
}
