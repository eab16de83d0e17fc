/*
 * Runs a packaged .NET tool that dumps symbols from a list of DLLs, and turns every outcome into a
 * DotnetSymbolDumpResult instead of throwing. Both run and runStreaming check that the tool DLL
 * exists, write the sorted, absolute DLL paths to a temporary input file and launch the tool with
 * that file. run collects the output through the CommandRunner; runStreaming starts the process
 * itself and passes each line to a consumer as it arrives. Failures become exit code -1 with the
 * cause attached, and the input file is deleted on every path.
 */
package com.jetbrains.qodana.codegraph.external.dotnet.ingest

import com.jetbrains.qodana.codegraph.external.CommandRunner
import com.jetbrains.qodana.codegraph.external.DotnetExternalConfig
import com.jetbrains.qodana.codegraph.external.SystemCommandRunner
import com.jetbrains.qodana.codegraph.external.common.DotnetSymbolDumpResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

class DotnetSymbolDumpRunner(
    private val commandRunner: CommandRunner,
) {
    fun resolveToolDir(projectRoot: Path, config: DotnetExternalConfig): Path? {
        // Always use the embedded tool from JAR resources
        return EmbeddedDotnetToolResources.extractToCacheDir(this::class.java)
    }

    fun run(
        projectRoot: Path,
        dotnetCmd: String,
        toolDir: Path,
        dlls: List<Path>
    ): DotnetSymbolDumpResult {
        // The tool is checked before the temp file is created, so a missing tool returns -1 and
        // leaves no file behind.
        val toolDll = toolDir.resolve("dotnet-symbol-dump.dll")
        if (!Files.isRegularFile(toolDll)) {
            return DotnetSymbolDumpResult(
                exitCode = -1,
                outputLines = emptyList(),
                throwable = IllegalStateException("published dotnet-symbol-dump.dll is missing")
            )
        }
        val tempInput = Files.createTempFile("codegraph-external-dotnet-symbol-dump-input", ".txt")
        return try {
            // Paths are sorted by their original string form, then made absolute against the JVM's
            // working directory, so the tool gets the same order and files wherever it runs.
            val paths = dlls
                .sortedBy { it.toString() }
                .map { it.toAbsolutePath().normalize().toString() }
            // The input file gets one path per line; with no DLLs it stays empty.
            Files.write(tempInput, paths, StandardOpenOption.TRUNCATE_EXISTING)
            // The paths go through a file, so the command's length does not grow with the number
            // of DLLs.
            val command = listOf(
                dotnetCmd,
                toolDll.toAbsolutePath().normalize().toString(),
                "--",
                "--input-file",
                tempInput.toAbsolutePath().normalize().toString()
            )
            val result = commandRunner.run(command, projectRoot)
            DotnetSymbolDumpResult(exitCode = result.exitCode, outputLines = result.outputLines)
        } catch (t: Throwable) {
            // This also catches errors thrown by the CommandRunner, so -1 covers both a missing
            // tool and a failed launch.
            DotnetSymbolDumpResult(exitCode = -1, outputLines = emptyList(), throwable = t)
        } finally {
            Files.deleteIfExists(tempInput)
        }
    }

    fun runStreaming(
        projectRoot: Path,
        dotnetCmd: String,
        toolDir: Path,
        dlls: List<Path>,
        lineConsumer: (String) -> Unit
    ): DotnetSymbolDumpResult {
        // Only SystemCommandRunner gets true streaming. Any other runner buffers its output
        // through run, and the consumer gets the lines only after the process has ended.
        if (commandRunner !is SystemCommandRunner) {
            val result = run(projectRoot, dotnetCmd, toolDir, dlls)
            result.outputLines.forEach(lineConsumer)
            return result
        }

        val toolDll = toolDir.resolve("dotnet-symbol-dump.dll")
        if (!Files.isRegularFile(toolDll)) {
            return DotnetSymbolDumpResult(
                exitCode = -1,
                outputLines = emptyList(),
                throwable = IllegalStateException("published dotnet-symbol-dump.dll is missing")
            )
        }

        val tempInput = Files.createTempFile("codegraph-external-dotnet-symbol-dump-input", ".txt")
        var process: Process? = null
        return try {
            val paths = dlls
                .sortedBy { it.toString() }
                .map { it.toAbsolutePath().normalize().toString() }
            Files.write(tempInput, paths, StandardOpenOption.TRUNCATE_EXISTING)
            val command = listOf(
                dotnetCmd,
                toolDll.toAbsolutePath().normalize().toString(),
                "--",
                "--input-file",
                tempInput.toAbsolutePath().normalize().toString()
            )
            // Merging stderr into stdout lets the consumer see both in one ordered stream, and the
            // single pipe is drained completely.
            process = ProcessBuilder(command)
                .directory(projectRoot.toFile())
                .redirectErrorStream(true)
                .start()
            // The stream is read to its end before waitFor, and useLines closes the reader
            // afterwards.
            process.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines.forEach(lineConsumer)
            }
            val exitCode = process.waitFor()
            // outputLines is empty because every line has already gone to the consumer.
            DotnetSymbolDumpResult(exitCode = exitCode, outputLines = emptyList())
        } catch (t: Throwable) {
            // A started process is stopped, so it does not outlive a failed read.
            process?.destroyForcibly()
            DotnetSymbolDumpResult(exitCode = -1, outputLines = emptyList(), throwable = t)
        } finally {
            Files.deleteIfExists(tempInput)
        }
    }
}
