/*
 * Member tallies for a single artifact entry.
 */
package com.jetbrains.qodana.codegraph.external.snapshot

data class Counts(
    val types: Int,
    val methods: Int,
    val fields: Int,
    val properties: Int,
)
