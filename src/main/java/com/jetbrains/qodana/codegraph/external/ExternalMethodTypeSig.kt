/*
 * Pairs a method id with a nullable type signature and parameter names; names default to empty and
 * each may be null.
 */
package com.jetbrains.qodana.codegraph.external

data class ExternalMethodTypeSig(
  val methodId: Long,
  val typeSig: MethodTypeSig?,
  val paramNames: List<String?> = emptyList(),
)
