/*
 * Pairs an external field's id with its type hint, which may be null.
 */
package com.jetbrains.qodana.codegraph.external

data class ExternalFieldTypeSig(
  val fieldId: Long,
  val type: TypeHint?,
)
