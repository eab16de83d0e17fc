/*
 * The outcome of running a command: its exit code and its output lines.
 */
package com.jetbrains.qodana.codegraph.external

data class CommandExecutionResult(
    val exitCode: Int,
    val outputLines: List<String>,
)
