package com.jetbrains.qodana.codegraph.external.dotnet.ingest

import com.jetbrains.qodana.codegraph.external.ExternalSymbolVisibility

/**
 * Header shared by member lines: the member's visibility and the owning type's full name,
 * generic arity and id.
 */
internal data class DotnetMemberHeader(
  val visibility: ExternalSymbolVisibility,
  val ownerFqn: String,
  val ownerGenericArity: Int,
  val ownerTypeId: Long,
)
