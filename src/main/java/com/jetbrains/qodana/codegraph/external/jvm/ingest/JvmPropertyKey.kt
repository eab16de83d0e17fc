package com.jetbrains.qodana.codegraph.external.jvm.ingest

/**
 * Stable identity for a JVM property within one owner.
 *
 * Identity is `(name, static, typeKey)`, so accessors on the same name/staticness but with
 * distinct value types are not merged into one property.
 */
internal data class JvmPropertyKey(
    val name: String,
    val isStatic: Boolean,
    val typeKey: String,
)
