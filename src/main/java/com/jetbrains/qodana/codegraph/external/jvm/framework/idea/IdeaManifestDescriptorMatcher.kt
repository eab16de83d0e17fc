/*
 * Tags a path as an IntelliJ IDEA project descriptor, returning "idea" for module .iml files and
 * for XML files directly under .idea/libraries, and null otherwise.
 */
package com.jetbrains.qodana.codegraph.external.jvm.framework.idea

import com.jetbrains.qodana.codegraph.external.cache.ManifestDescriptorMatcher
import java.nio.file.Path

class IdeaManifestDescriptorMatcher : ManifestDescriptorMatcher {

    override fun frameworkFor(path: Path): String? {
        // Normalizing first lets parent lookups work on relative paths and ones containing "..",
        // so "proj/.idea/libraries/x/../junit.xml" gets the parent name "libraries".
        val absolute = path.toAbsolutePath().normalize()
        val name = absolute.fileName.toString()
        val parentName = absolute.parent?.fileName?.toString()
        val grandParentName = absolute.parent?.parent?.fileName?.toString()
        return when {
            name.endsWith(".iml", ignoreCase = true) -> "idea"
            // Extension tests ignore case, but directory names must match exactly; near the
            // filesystem root a missing parent gives a null name, and the branch fails.
            name.endsWith(".xml", ignoreCase = true) &&
                parentName == "libraries" &&
                grandParentName == ".idea" -> "idea"

            else -> null
        }
    }
}
