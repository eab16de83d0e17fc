/*
 * Carries an exit code, output lines and an optional throwable (default null).
 */
package com.jetbrains.qodana.codegraph.external.common

data class DotnetSymbolDumpResult(
  val exitCode: Int,
  val outputLines: List<String>,
  val throwable: Throwable? = null,
)
