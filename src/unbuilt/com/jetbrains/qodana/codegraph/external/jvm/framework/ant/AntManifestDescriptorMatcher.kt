/*
 * Returns the framework tag "ant" when a path's file name is build.xml or build-*.xml, otherwise
 * null; the name test lives in the companion so it can be called without a matcher instance.
 */
package com.jetbrains.qodana.codegraph.external.jvm.framework.ant

import com.jetbrains.qodana.codegraph.external.cache.ManifestDescriptorMatcher
import java.nio.file.Path

/**
 * Detects Ant build files by name: `build.xml` and `build-*.xml`.
 */
class AntManifestDescriptorMatcher : ManifestDescriptorMatcher {
  override fun frameworkFor(path: Path): String? {
    // A path with no file name, such as a filesystem root, is never matched.
    val fileName = path.fileName?.toString() ?: return null
    return if (isAntManifestName(fileName)) "ant" else null
  }

  companion object {
    /**
     * The match is case-sensitive: "build-prod.xml" and even "build-.xml" match, while "Build.xml"
     * and "mybuild.xml" do not.
     */
    fun isAntManifestName(fileName: String): Boolean =
      fileName == "build.xml" || (fileName.startsWith("build-") && fileName.endsWith(".xml"))
  }
}
