/*
 * Records that an artifact is used within a build scope, and how.
 */
package com.jetbrains.qodana.codegraph.external

data class ArtifactScopeBinding(
    val artifactId: Long,
    val scopeId: Long,
    val usage: ArtifactUsage,
)
