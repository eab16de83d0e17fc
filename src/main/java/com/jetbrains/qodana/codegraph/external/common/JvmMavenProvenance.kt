package com.jetbrains.qodana.codegraph.external.common

/** Maven coordinates of a JVM artifact. */
data class JvmMavenProvenance(
    val groupId: String,
    val artifactId: String,
    val version: String,
)
