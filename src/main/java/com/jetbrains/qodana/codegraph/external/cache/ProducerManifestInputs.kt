/*
 * Holds the same four producer fields as ProducerIdentity, but is visible only inside this module.
 */
package com.jetbrains.qodana.codegraph.external.cache

internal data class ProducerManifestInputs(
    val artifact: String,
    val version: String,
    val contentFingerprint: String,
    val snapshotSchemaVersion: Int,
)
