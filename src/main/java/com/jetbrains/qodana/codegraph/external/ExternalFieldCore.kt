/*
 * Holds one field's id, owning type id, name, static flag and visibility.
 */
package com.jetbrains.qodana.codegraph.external

data class ExternalFieldCore(
    val id: Long,
    val ownerTypeId: Long,
    val name: String,
    val isStatic: Boolean,
    val visibility: ExternalSymbolVisibility,
)
