/*
 * Outcome of an MSBuild JSON query: decoded value and failure reason, each nullable.
 */
package com.jetbrains.qodana.codegraph.external.dotnet.framework.msbuild

internal data class MsbuildQueryResult<T>(
    val value: T?,
    val failure: String?,
)
