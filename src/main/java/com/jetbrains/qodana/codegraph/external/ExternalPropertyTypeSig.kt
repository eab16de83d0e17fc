/*
 * Pairs an external property's id with its type hint, which may be null.
 */
package com.jetbrains.qodana.codegraph.external

data class ExternalPropertyTypeSig(
  val propertyId: Long,
  val type: TypeHint?,
)
