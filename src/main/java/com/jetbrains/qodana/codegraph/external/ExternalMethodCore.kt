/*
 * Records an external method's id, owning type id, name, static flag, visibility, required and
 * total parameter counts, varargs and constructor flags.
 */
package com.jetbrains.qodana.codegraph.external

data class ExternalMethodCore(
  val id: Long,
  val ownerTypeId: Long,
  val name: String,
  val isStatic: Boolean,
  val visibility: ExternalSymbolVisibility,
  val requiredParams: Int,
  val totalParams: Int,
  val hasVarargs: Boolean,
  val isConstructor: Boolean,
)
