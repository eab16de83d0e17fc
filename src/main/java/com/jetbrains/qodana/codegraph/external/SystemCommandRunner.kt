/*
 * Runs external commands and checks whether a command can be found. run merges stderr into stdout,
 * reads every output line, then waits for the exit code. Any exception becomes exit code -1 with
 * one error line. commandExists probes with where on Windows and command -v elsewhere, and returns
 * false if the probe cannot start.
 */
package com.jetbrains.qodana.codegraph.external

import java.nio.file.Path
import java.util.Locale

class SystemCommandRunner : CommandRunner {
    override fun run(command: List<String>, workingDirectory: Path, environment: Map<String, String>): CommandExecutionResult {
        return runCatching {
            val processBuilder = ProcessBuilder(command)
                .directory(workingDirectory.toFile())
                .redirectErrorStream(true)
            // Supplied variables are added to the inherited environment and replace entries with
            // the same name.
            if (environment.isNotEmpty()) {
                processBuilder.environment().putAll(environment)
            }
            val process = processBuilder.start()
            // Reading to the end before waitFor keeps a child with a full output pipe from
            // blocking forever.
            val output = process.inputStream.bufferedReader().use { reader -> reader.readLines() }
            val exitCode = process.waitFor()
            CommandExecutionResult(exitCode, output)
        }.getOrElse { error ->
            CommandExecutionResult(-1, listOf("CODEGRAPH_EXTERNAL_ERROR|${error::class.simpleName ?: "error"}|${error.message ?: ""}"))
        }
    }

    override fun commandExists(command: String): Boolean {
        // Any os.name containing "win" takes the Windows probe.
        val probe = if (System.getProperty("os.name").lowercase(Locale.US).contains("win")) {
            listOf("cmd", "/c", "where", command)
        } else {
            // The command name is passed as a positional argument so the shell never parses it
            listOf("sh", "-lc", "command -v \"\$1\" >/dev/null 2>&1", "sh", command)
        }
        return runCatching {
            // Only the probe's exit status counts, and zero means found.
            ProcessBuilder(probe).redirectErrorStream(true).start().waitFor() == 0
        }.getOrDefault(false)
    }
}
