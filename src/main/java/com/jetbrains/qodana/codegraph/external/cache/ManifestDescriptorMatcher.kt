package com.jetbrains.qodana.codegraph.external.cache

import java.nio.file.Path

/**
 * Names the build framework a descriptor file belongs to, or null when it is not one.
 */
interface ManifestDescriptorMatcher {
  fun frameworkFor(path: Path): String?
}
