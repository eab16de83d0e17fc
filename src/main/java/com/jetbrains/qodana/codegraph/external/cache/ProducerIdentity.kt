package com.jetbrains.qodana.codegraph.external.cache

/**
 * Identity of the artifact that produced a snapshot.
 */
data class ProducerIdentity(
    val artifact: String,
    val version: String,
    val contentFingerprint: String,
    val snapshotSchemaVersion: Int,
)
