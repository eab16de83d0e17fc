/*
 * One external artifact, identified by the numeric id that ArtifactScopeBinding refers to as
 * artifactId.
 */
package com.jetbrains.qodana.codegraph.external

data class ExternalArtifact(
    val id: Long,
    val kind: ExternalArtifactKind,
    val langFamily: ExternalLangFamily,
    val path: String,
    val fingerprint: String,
)
