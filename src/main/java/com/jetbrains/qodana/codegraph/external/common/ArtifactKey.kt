/*
 * Identifies an artifact by language family and path, compared by value.
 */
package com.jetbrains.qodana.codegraph.external.common

import com.jetbrains.qodana.codegraph.external.ExternalLangFamily
import java.nio.file.Path

data class ArtifactKey(
  val langFamily: ExternalLangFamily,
  val path: Path,
)
