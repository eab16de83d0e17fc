package com.jetbrains.qodana.codegraph.external.jvm.framework.maven

import com.jetbrains.qodana.codegraph.external.cache.ManifestDescriptorMatcher
import java.nio.file.Path

/**
 * Recognizes Maven POM files (`pom.xml`) as project-descriptor manifests.
 */
class MavenManifestDescriptorMatcher : ManifestDescriptorMatcher {
  /**
   * Exact, case-sensitive name match: "Pom.xml" or "app-pom.xml" return null.
   */
  override fun frameworkFor(path: Path): String? =
    if (path.fileName.toString() == "pom.xml") "maven" else null
}
