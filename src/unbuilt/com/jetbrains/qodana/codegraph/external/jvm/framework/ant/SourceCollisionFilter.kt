/*
 * Decides which jar files count as external libraries rather than the project's own build output.
 * A jar is rejected if it is not an existing .jar file, if it is listed in knownDestFiles or sits
 * under a build-output directory, or if any .class entry matches a class name taken from the
 * project's Java or Kotlin sources. Those names are collected once per instance by walking the
 * project tree. Each name is stored in slash-separated form, such as "com/acme/Foo", so it
 * compares directly with zip entry names.
 */
package com.jetbrains.qodana.codegraph.external.jvm.framework.ant

import com.jetbrains.qodana.codegraph.external.common.shouldSkipManifestPath
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.zip.ZipFile
import kotlin.io.path.extension
import kotlin.streams.asSequence

class SourceCollisionFilter(
    private val projectRoot: Path,
    private val knownDestFiles: Set<Path> = emptySet(),
) {
    /**
     * Lazy, so the source walk runs only when a jar first reaches the class check, and at most
     * once per filter.
     */
    private val projectClasses: Set<String> by lazy { collectProjectClassNames(projectRoot) }

    /**
     * The checks run cheapest first, so a jar's zip is opened only after every path rule has
     * passed.
     */
    fun isExternalJar(jarPath: Path): Boolean {
        val normalizedJar = jarPath.toAbsolutePath().normalize()
        if (!Files.isRegularFile(normalizedJar)) {
            return false
        }
        if (!normalizedJar.extension.equals("jar", ignoreCase = true)) {
            return false
        }
        if (isBuildOutputTarget(normalizedJar)) {
            return false
        }
        if (containsProjectClasses(normalizedJar)) {
            return false
        }
        return true
    }

    /**
     * Duplicates are dropped by equality of the paths as given, then sorted by their string form
     * for a stable order.
     */
    fun filterExternalJars(candidateJars: Collection<Path>): List<Path> {
        return candidateJars
            .filter { isExternalJar(it) }
            .distinct()
            .sortedBy { it.toString() }
    }

    private fun isBuildOutputTarget(jarPath: Path): Boolean {
        // The jar path is already absolute and normalized here, so knownDestFiles entries must be
        // in that form to match.
        if (jarPath in knownDestFiles) {
            return true
        }

        // Backslashes become '/' so the markers also match Windows paths. Only the path from the
        // project root is tested, so directories above the checkout match no marker.
        val normalized = "/" + (runCatching { projectRoot.toAbsolutePath().normalize().relativize(jarPath) }.getOrNull() ?: jarPath).toString().replace('\\', '/')
        // With root /repo, the jar /repo/lib/build/libs/x.jar becomes "/lib/build/libs/x.jar" and
        // matches "/build/libs/". A marker matches at any depth.
        val outputMarkers = listOf(
            "/build/libs/",
            "/build/distributions/",
            "/build/intermediates/",
            "/build/outputs/",
            "/target/",
            "/out/",
            "/dist/",
            "/bin/",
            "/artifacts/",
        )
        if (outputMarkers.any { normalized.contains(it) }) {
            return true
        }

        // This adds root-level build/ of any kind, while deeper build directories match only the
        // four listed subfolders. If relativize fails, for example on a different root, only the
        // markers above apply.
        val rel = runCatching {
            projectRoot.toAbsolutePath().normalize().relativize(jarPath).toString().replace('\\', '/')
        }.getOrNull() ?: return false

        return rel.startsWith("target/") ||
            rel.startsWith("out/") ||
            rel.startsWith("dist/") ||
            rel.startsWith("build/") ||
            rel.startsWith("bin/") ||
            rel.startsWith("artifacts/")
    }

    private fun containsProjectClasses(jarPath: Path): Boolean {
        // No source classes were found, so nothing can collide.
        if (projectClasses.isEmpty()) {
            return false
        }
        // A jar that cannot be opened as a zip is treated as having no project classes and stays
        // external.
        return runCatching {
            ZipFile(jarPath.toFile()).use { zip ->
                zip.entries().asSequence().any { entry ->
                    if (!entry.name.endsWith(".class", ignoreCase = true)) {
                        return@any false
                    }
                    // For example, "com/acme/Foo$Bar.class" gives "com/acme/Foo$Bar" with
                    // top-level "com/acme/Foo".
                    val className = entry.name.removeSuffix(".class")
                    // Nested classes count as project classes through their top-level owner
                    val topLevelClass = className.substringBefore('$')
                    className in projectClasses || topLevelClass in projectClasses
                }
            }
        }.getOrDefault(false)
    }

    companion object {
        fun collectProjectClassNames(projectRoot: Path): Set<String> {
            // A missing root yields no names, which leaves only the path rules in force.
            if (!Files.isDirectory(projectRoot)) {
                return emptySet()
            }

            val classes = linkedSetOf<String>()
            Files.walk(projectRoot).use { stream ->
                stream.asSequence()
                    .filter { Files.isRegularFile(it) }
                    .filterNot { shouldSkipManifestPath(projectRoot, it) }
                    .filter { it.extension.lowercase(Locale.ROOT) == "java" || it.extension.lowercase(Locale.ROOT) == "kt" }
                    .forEach { sourceFile ->
                        classes += extractSourceClasses(sourceFile)
                    }
            }
            return classes
        }

        /**
         * "enum class" is matched as one keyword so the Kotlin enum's own name is captured. Only
         * the first match on each line is used.
         */
        private val CLASS_DECLARATION_REGEX = Regex("""\b(?:class|interface|enum(?:\s+class)?|record)\s+([A-Za-z0-9_]+)""")

        private fun extractSourceClasses(file: Path): List<String> {
            // A file that cannot be read contributes no names instead of failing the walk.
            return runCatching {
                var pkg = ""
                // Only the head of the file is scanned for the package and declarations
                val lines = Files.newBufferedReader(file).use { reader ->
                    buildList {
                        // At most 100 lines are kept. After end of file, each remaining iteration
                        // reads null and adds nothing.
                        repeat(100) {
                            val line = reader.readLine() ?: return@repeat
                            add(line)
                        }
                    }
                }

                val fileNameWithoutExt = file.fileName?.toString()?.substringBeforeLast('.') ?: ""

                for (line in lines) {
                    val trimmed = line.trim()
                    // Java form: "package com.acme;" gives "com/acme".
                    if (trimmed.startsWith("package ") && trimmed.endsWith(";")) {
                        pkg = trimmed.removePrefix("package ").removeSuffix(";").trim().replace('.', '/')
                        break
                    } else if (trimmed.startsWith("package ")) {
                        // Kotlin form without a semicolon: anything after the first space, such as
                        // a trailing comment, is cut off.
                        pkg = trimmed.removePrefix("package ").trim()
                            .substringBefore(' ')
                            .substringBefore(';')
                            .replace('.', '/')
                        break
                    }
                }

                val out = ArrayList<String>()
                if (fileNameWithoutExt.isNotEmpty()) {
                    val primaryFqn = if (pkg.isNotEmpty()) "$pkg/$fileNameWithoutExt" else fileNameWithoutExt
                    out.add(primaryFqn)
                    // Kotlin top-level functions compile into a class named after the file plus
                    // "Kt", so com/acme/Util.kt also yields com/acme/UtilKt.
                    if (file.extension.equals("kt", ignoreCase = true)) {
                        out.add("${primaryFqn}Kt")
                    }
                }

                for (line in lines) {
                    val match = CLASS_DECLARATION_REGEX.find(line)
                    if (match != null) {
                        val name = match.groupValues[1]
                        val fqn = if (pkg.isNotEmpty()) "$pkg/$name" else name
                        out.add(fqn)
                    }
                }
                out
            }.getOrDefault(emptyList())
        }
    }
}
