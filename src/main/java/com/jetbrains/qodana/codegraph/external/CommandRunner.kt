/*
 * Runs external commands in a working directory, optionally with extra environment entries, and
 * checks whether a command exists.
 */
package com.jetbrains.qodana.codegraph.external

import java.nio.file.Path

interface CommandRunner {
    fun run(command: List<String>, workingDirectory: Path, environment: Map<String, String> = emptyMap()): CommandExecutionResult
    fun commandExists(command: String): Boolean
}
