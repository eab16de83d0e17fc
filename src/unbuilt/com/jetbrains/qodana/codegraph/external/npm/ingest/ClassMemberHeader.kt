/*
 * Groups a class member's name, visibility and static flag; as a data class, equality compares all
 * three.
 */
package com.jetbrains.qodana.codegraph.external.npm.ingest

import com.jetbrains.qodana.codegraph.external.ExternalSymbolVisibility

private data class ClassMemberHeader(
    val name: String,
    val visibility: ExternalSymbolVisibility,
    val isStatic: Boolean,
)
