/*
 * Holds a property name derived from one accessor, its value type, and whether that accessor was a
 * getter.
 */
package com.jetbrains.qodana.codegraph.external.jvm.ingest

import com.jetbrains.qodana.codegraph.external.TypeHint

internal data class JvmPropertyName(
    val name: String,
    val typeHint: TypeHint?,
    val isGetter: Boolean,
)
