/*
 * A build scope; a non-null parentScopeId points to its parent scope by id.
 */
package com.jetbrains.qodana.codegraph.external

data class BuildScope(
    val id: Long,
    val kind: BuildScopeKind,
    val langFamily: ExternalLangFamily?,
    val name: String,
    val parentScopeId: Long?,
    val metadata: Map<String, String> = emptyMap(),
)
