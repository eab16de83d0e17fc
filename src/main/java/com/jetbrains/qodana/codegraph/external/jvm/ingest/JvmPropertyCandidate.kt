package com.jetbrains.qodana.codegraph.external.jvm.ingest

import com.jetbrains.qodana.codegraph.external.ExternalSymbolVisibility
import com.jetbrains.qodana.codegraph.external.TypeHint

/**
 * Coalesced candidate for a single JVM accessor-driven property within one owner.
 *
 * Stays open while we visit all of the methods for an owner, then is flushed once per
 * (name, static, typeKey).
 */
internal data class JvmPropertyCandidate(
    val name: String,
    val visibility: ExternalSymbolVisibility,
    val isStatic: Boolean,
    val typeHint: TypeHint?,
    val getterMethodId: Long? = null,
    val setterMethodId: Long? = null,
)
