/*
 * Finds the jar files an Ant project depends on and wraps them as external JVM sources. Build
 * files are located by walking the project tree with the descriptor matcher. Each one is parsed
 * with hardened XML settings, and its properties are loaded and expanded. The parser gathers the
 * destination archives of jar/war/zip/ear tasks, follows imports and includes recursively, and
 * collects jars named by fileset, pathelement and filelist elements. Jars under lib, libs or
 * WEB-INF/lib directories are added, and only existing .jar files survive. A collision filter then
 * drops candidates matching the recorded destinations, and discoverAntSources turns the rest into
 * compile-scope sources.
 */
package com.jetbrains.qodana.codegraph.external.jvm.framework.ant

import com.jetbrains.qodana.codegraph.external.ArtifactUsage
import com.jetbrains.qodana.codegraph.external.BuildScopeKind
import com.jetbrains.qodana.codegraph.external.ExternalArtifactKind
import com.jetbrains.qodana.codegraph.external.ExternalLangFamily
import com.jetbrains.qodana.codegraph.external.common.DiscoveryOutcome
import com.jetbrains.qodana.codegraph.external.common.ExternalSource
import com.jetbrains.qodana.codegraph.external.common.ScopeSegment
import com.jetbrains.qodana.codegraph.external.common.shouldSkipManifestPath

import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.PathMatcher
import java.util.Properties

import javax.xml.parsers.DocumentBuilderFactory

import kotlin.io.path.extension
import kotlin.streams.asSequence

import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Discovers binary and source JARs referenced by Apache Ant provisioning tasks.
 *
 * The provider reads Ant build files with secure XML parsing, resolves an explicit
 * supported subset of properties and imports, and then applies source-collision
 * filtering so generated jars are not attached as external dependencies.
 */
open class AntJvmSourceProvider {

    /**
     * Decides which files count as Ant build files: in both hasBuild and discoverBuildFiles, a
     * file qualifies whenever frameworkFor returns non-null.
     */
    private val matcher = AntManifestDescriptorMatcher()

    /** Returns true when a supported Ant build file can be found under [projectRoot]. */
    open fun hasBuild(projectRoot: Path): Boolean {
        // A missing or non-directory root means no build, and no walk is attempted.
        if (!Files.isDirectory(projectRoot)) return false
        val direct = projectRoot.resolve("build.xml")
        // A build.xml directly under the root answers true without walking the tree.
        if (Files.isRegularFile(direct)) return true
        // Any exception from the walk, such as an unreadable directory, becomes false instead of
        // propagating, and any stops the walk at the first match.
        return runCatching {
            Files.walk(projectRoot).use { stream ->
                stream.asSequence()
                    .filter { Files.isRegularFile(it) }
                    .filterNot { it.shouldSkipManifestPath() }
                    .any { matcher.frameworkFor(it) != null }
            }
        }.getOrDefault(false)
    }

    /** Returns Ant build files in deterministic path order, skipping paths rejected by [shouldSkipManifestPath]. */
    fun discoverBuildFiles(projectRoot: Path): List<Path> {
        if (!Files.isDirectory(projectRoot)) return emptyList()
        // The walk stream is closed by use. Paths are made absolute and normalized before sorting,
        // so the order and the later visited-set checks compare paths in the same form.
        return Files.walk(projectRoot).use { stream ->
            stream.asSequence()
                .filter { Files.isRegularFile(it) }
                .filterNot { it.shouldSkipManifestPath() }
                .filter { matcher.frameworkFor(it) != null }
                .map { it.toAbsolutePath().normalize() }
                .sortedBy { it.toString() }
                .toList()
        }
    }

    /**
     * Returns deduplicated jar candidates discovered from Ant build files and local lib/ directories.
     *
     * Build files that fail to parse are recorded into [missing] rather than aborting the walk.
     */
    fun discoverCandidateJars(
        projectRoot: Path,
        missing: MutableList<String> = mutableListOf(),
    ): List<Path> {
        // The destination set is filled here but then discarded; only discoverSources keeps and
        // uses it.
        val destFiles = mutableSetOf<Path>()
        return discoverCandidateJarsWithDestFiles(projectRoot, missing, destFiles)
    }

    /**
     * Returns Ant jar candidates and populates [destFiles] with all `<jar destfile=...>`,
     * `<war>`, `<zip>`, and `<ear>` destination paths from all matched build files.
     * Destinations are recorded whether or not they exist yet.
     */
    fun discoverCandidateJarsWithDestFiles(
        projectRoot: Path,
        missing: MutableList<String>,
        destFiles: MutableSet<Path>,
    ): List<Path> {
        if (!Files.isDirectory(projectRoot)) return emptyList()

        // A linked set removes a jar that is reached twice, whether from a build file and a
        // convention directory or from two build files.
        val jars = linkedSetOf<Path>()
        // Shared across all top-level build files, so a file that is imported by one and also
        // found by the walk is parsed only once.
        val visitedBuildFiles = mutableSetOf<Path>()
        for (buildFile in discoverBuildFiles(projectRoot)) {
            jars += parseBuildFileJars(projectRoot, buildFile, missing, visitedBuildFiles, destFiles)
        }
        // Convention-directory jars are added even when no build file exists or every build file
        // failed to parse.
        jars += scanConventionDirectories(projectRoot)

        // Re-checks that each path is an existing regular file with a .jar extension in any case.
        // It then sorts by string form, so the output order does not depend on walk or document
        // order.
        return jars.filter { Files.isRegularFile(it) && it.extension.equals("jar", ignoreCase = true) }
            .sortedBy { it.toString() }
    }

    /**
     * Returns Ant-resolved jars with same-project generated outputs filtered out.
     *
     * Jar/war/zip/ear destinations with `destfile` attributes are collected during build-file
     * parsing and passed to [SourceCollisionFilter] together with the candidates.
     */
    fun discoverSources(
        projectRoot: Path,
        missing: MutableList<String> = mutableListOf(),
    ): List<Path> {
        val destFiles = mutableSetOf<Path>()
        val candidates = discoverCandidateJarsWithDestFiles(projectRoot, missing, destFiles)
        // The destination set must already be filled by the discovery call above, because
        // SourceCollisionFilter receives it at construction.
        return SourceCollisionFilter(projectRoot, destFiles).filterExternalJars(candidates)
    }

    /**
     * Returns an Ant [DiscoveryOutcome] for the given [projectRoot], discovering jar dependencies
     * via Ant build files, `<jar destfile>` exclusions, and `lib/` convention-directory scanning.
     */
    fun discoverAntSources(
        projectRoot: Path,
        missing: MutableList<String> = mutableListOf(),
    ): DiscoveryOutcome {
        // Computed independently of discovery, so hasBuild can be true while found is false, for
        // example when build files exist but name no existing jars.
        val hasBuild = hasBuild(projectRoot)
        val externalJars = discoverSources(projectRoot, missing)
        // Every surviving jar becomes one compile-usage source under a two-segment scope. The
        // project segment uses the root directory name, or "project" when the path has no file
        // name, such as a filesystem root.
        val sources = externalJars.map { jar ->
            ExternalSource(
                providerId = "ant-jar",
                path = jar,
                langFamily = ExternalLangFamily.JVM,
                artifactKind = ExternalArtifactKind.ANT_JAR,
                usage = ArtifactUsage.COMPILE,
                scopePath = listOf(
                    ScopeSegment(BuildScopeKind.PROJECT, projectRoot.fileName?.toString() ?: "project"),
                    ScopeSegment(BuildScopeKind.CONFIGURATION, "compile"),
                ),
            )
        }
        // found is true only when at least one source was produced.
        return DiscoveryOutcome(sources, matchedBuildSystem = "ant", found = sources.isNotEmpty(), hasBuild = hasBuild, requiresFullSync = false)
    }

    /**
     * Scans known convention directories (lib/, libs/, WEB-INF/lib/) for jars.
     * Returns absolute, normalized paths to discovered jar files.
     */
    fun scanConventionDirectories(projectRoot: Path): List<Path> {
        if (!Files.isDirectory(projectRoot)) return emptyList()

        val jars = linkedSetOf<Path>()
        // The root is normalized once, so relativize below works on the same form the walk yields.
        val root = projectRoot.toAbsolutePath().normalize()

        Files.walk(root).use { stream ->
            stream
                .asSequence()
                .filter { Files.isRegularFile(it) }
                .filterNot { it.shouldSkipManifestPath() }
                .filter { it.extension.equals("jar", ignoreCase = true) }
                .filter { jarPath ->
                    val rel = runCatching {
                        // Backslashes become slashes so Windows separators match the patterns. If
                        // relativize throws, the jar is excluded.
                        root.relativize(jarPath).toString().replace('\\', '/')
                    }.getOrNull() ?: return@filter false
                    isConventionJarPath(rel)
                }
                .map { it.toAbsolutePath().normalize() }
                .forEach { jars.add(it) }
        }

        return jars.sortedBy { it.toString() }
    }

    /**
     * Tests a root-relative path for lib, libs or WEB-INF/lib segments at any depth. For example
     * lib/a.jar and app/lib/sub/b.jar match, while library/a.jar and a.jar do not, since the
     * segment must end in a slash.
     */
    private fun isConventionJarPath(relPath: String): Boolean {
        // Normalize leading slash
        val normalized = if (relPath.startsWith("/")) relPath.substring(1) else relPath
        return normalized.contains("/WEB-INF/lib/") ||
            normalized.startsWith("WEB-INF/lib/") ||
            normalized.contains("/lib/") ||
            normalized.startsWith("lib/") ||
            normalized.contains("/libs/") ||
            normalized.startsWith("libs/")
    }

    /**
     * Parses a single Ant build file, collecting jar candidates and destfile paths.
     * Recursively processes `<import>` and `<include>` elements.
     */
    private fun parseBuildFileJars(
        projectRoot: Path,
        buildFile: Path,
        missing: MutableList<String>,
        visitedBuildFiles: MutableSet<Path>,
        destFiles: MutableSet<Path>,
    ): List<Path> {
        val normalizedFile = buildFile.toAbsolutePath().normalize()
        // Normalizing before the visited check makes two spellings of one file count once. A file
        // already parsed, including one reached again through an import cycle, contributes nothing
        // more.
        if (!visitedBuildFiles.add(normalizedFile)) return emptyList()

        // 1. Parse XML document
        val document = parseXml(normalizedFile, missing) ?: return emptyList()

        // Build file properties context
        val projectDir = normalizedFile.parent ?: projectRoot
        // basedir resolves against the build file's own directory, so a value like .. points to
        // its parent. An absent or blank attribute falls back to that directory.
        val basedirAttr = document.documentElement?.getAttribute("basedir")?.trim().orEmpty()
        val basedir = if (basedirAttr.isNotEmpty()) {
            projectDir.resolve(basedirAttr).toAbsolutePath().normalize()
        } else {
            projectDir.toAbsolutePath().normalize()
        }
        // Each build file, including every imported one, gets its own fresh property map;
        // properties set in the importing file are not passed down to the recursive call.
        val properties = mutableMapOf<String, String>()
        // These preset keys win over any property of the same name later in the file, because
        // loading never overwrites an existing key.
        properties["basedir"] = basedir.toString()
        properties["ant.file"] = normalizedFile.toString()
        document.documentElement?.getAttribute("name")?.trim()?.let { name ->
            if (name.isNotEmpty()) {
                properties["ant.project.name"] = name
            }
        }

        // Load <property file="..."> and <property name="..." value="..."/>
        loadProperties(document, basedir, properties)

        // Resolve property macros iteratively until no changes
        resolveAllProperties(properties)

        // 2. Collect destfiles
        for (tagName in listOf("jar", "war", "zip", "ear")) {
            // getElementsByTagName returns matches at any depth in document order, so archive
            // tasks nested inside targets are recorded too.
            val nodes = document.getElementsByTagName(tagName)
            for (i in 0 until nodes.length) {
                val element = nodes.item(i) as? Element ?: continue
                val destfile = element.getAttribute("destfile").trim()
                if (destfile.isNotEmpty()) {
                    val expanded = expandProperties(destfile, properties)
                    // For example, destfile="${dist}/app.jar" with dist=build and basedir /p is
                    // recorded as /p/build/app.jar.
                    destFiles.add(basedir.resolve(expanded).toAbsolutePath().normalize())
                }
            }
        }

        val jars = linkedSetOf<Path>()

        // 3. Process <import> and <include> with relative file attributes
        val importNodes = document.getElementsByTagName("import")
        for (i in 0 until importNodes.length) {
            val element = importNodes.item(i) as? Element ?: continue
            val fileAttr = element.getAttribute("file").trim()
            if (fileAttr.isNotEmpty()) {
                val expanded = expandProperties(fileAttr, properties)
                // Import paths resolve against basedir, not against the importing file's
                // directory. A target that does not exist is skipped silently.
                val imported = basedir.resolve(expanded).toAbsolutePath().normalize()
                if (Files.isRegularFile(imported)) {
                    // The nested call shares the visited set and the destination set, so its
                    // archive destinations also feed the collision filter.
                    jars += parseBuildFileJars(projectRoot, imported, missing, visitedBuildFiles, destFiles)
                }
            }
        }
        // include elements are handled like import. Fileset include children use name rather than
        // file, so they fall through the empty check below.
        val includeNodes = document.getElementsByTagName("include")
        for (i in 0 until includeNodes.length) {
            val element = includeNodes.item(i) as? Element ?: continue
            val fileAttr = element.getAttribute("file").trim()
            if (fileAttr.isNotEmpty()) {
                val expanded = expandProperties(fileAttr, properties)
                val included = basedir.resolve(expanded).toAbsolutePath().normalize()
                if (Files.isRegularFile(included)) {
                    jars += parseBuildFileJars(projectRoot, included, missing, visitedBuildFiles, destFiles)
                }
            }
        }

        // 4. Process <fileset> elements for jar matching
        val filesetNodes = document.getElementsByTagName("fileset")
        for (i in 0 until filesetNodes.length) {
            val element = filesetNodes.item(i) as? Element ?: continue
            val dir = element.getAttribute("dir").trim()
            val fileAttr = element.getAttribute("file").trim()

            // A fileset with a dir walks that whole directory, filtered by its patterns; a missing
            // directory contributes nothing.
            if (dir.isNotEmpty()) {
                val expandedDir = expandProperties(dir, properties)
                val resolvedDir = basedir.resolve(expandedDir).toAbsolutePath().normalize()
                if (Files.isDirectory(resolvedDir)) {
                    val includes = element.getAttribute("includes").trim()
                    val excludes = element.getAttribute("excludes").trim()
                    jars += scanFilesetDir(resolvedDir, includes, excludes)
                }
            }

            // A fileset file attribute names a single jar directly.
            if (fileAttr.isNotEmpty()) {
                val expandedFile = expandProperties(fileAttr, properties)
                val resolvedFile = basedir.resolve(expandedFile).toAbsolutePath().normalize()
                if (Files.isRegularFile(resolvedFile) && resolvedFile.extension.equals("jar", ignoreCase = true)) {
                    jars.add(resolvedFile)
                }
            }
        }

        // 5. Process <pathelement> elements
        val pathelementNodes = document.getElementsByTagName("pathelement")
        for (i in 0 until pathelementNodes.length) {
            val element = pathelementNodes.item(i) as? Element ?: continue

            val location = element.getAttribute("location").trim()
            val pathAttr = element.getAttribute("path").trim()
            // A location that is a jar is taken alone, while a directory location is scanned
            // recursively with no patterns, so every jar beneath it is taken.
            if (location.isNotEmpty()) {
                val expandedLoc = expandProperties(location, properties)
                val resolved = basedir.resolve(expandedLoc).toAbsolutePath().normalize()
                if (Files.isRegularFile(resolved) && resolved.extension.equals("jar", ignoreCase = true)) {
                    jars.add(resolved)
                } else if (Files.isDirectory(resolved)) {
                    jars += scanFilesetDir(resolved, "", "")
                }
            }

            if (pathAttr.isNotEmpty()) {
                val expandedPath = expandProperties(pathAttr, properties)
                // Each piece resolves against basedir. Directory entries in a path list are not
                // scanned, unlike a directory location.
                for (piece in splitPathAttribute(expandedPath)) {
                    val resolved = basedir.resolve(piece.trim()).toAbsolutePath().normalize()
                    if (Files.isRegularFile(resolved) && resolved.extension.equals("jar", ignoreCase = true)) {
                        jars.add(resolved)
                    }
                }
            }
        }

        // 6. Process <filelist dir="..." files="...">
        val filelistNodes = document.getElementsByTagName("filelist")
        for (i in 0 until filelistNodes.length) {
            val element = filelistNodes.item(i) as? Element ?: continue
            val dir = element.getAttribute("dir").trim()
            val files = element.getAttribute("files").trim()
            // Both dir and files are required. Names may be separated by commas or any whitespace,
            // so "a.jar, b.jar" yields two names resolved inside dir.
            if (dir.isNotEmpty() && files.isNotEmpty()) {
                val expandedDir = expandProperties(dir, properties)
                val resolvedDir = basedir.resolve(expandedDir).toAbsolutePath().normalize()
                val expandedFiles = expandProperties(files, properties)
                val listed = expandedFiles
                    .split(',', ' ', '\t', '\n', '\r')
                    .filter { it.isNotBlank() }
                for (relName in listed) {
                    val resolved = resolvedDir.resolve(relName.trim()).toAbsolutePath().normalize()
                    if (Files.isRegularFile(resolved) && resolved.extension.equals("jar", ignoreCase = true)) {
                        jars.add(resolved)
                    }
                }
            }
        }

        return jars.toList()
    }

    /**
     * Scans a fileset directory for jar files, applying include/exclude patterns
     * with Ant glob semantics.
     */
    private fun scanFilesetDir(
        dir: Path,
        includes: String,
        excludes: String,
    ): List<Path> {
        val includePatterns = includes.split(',', ' ', '\t')
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        // Patterns that the platform glob syntax rejects yield null and are dropped.
        val includeMatchers = includePatterns.mapNotNull { pattern -> createGlobMatcher(pattern) }

        val excludePatterns = excludes.split(',', ' ', '\t')
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        val excludeMatchers = excludePatterns.mapNotNull { pattern -> createGlobMatcher(pattern) }

        val jars = mutableListOf<Path>()
        Files.walk(dir).use { stream ->
            stream.asSequence()
                .filter { Files.isRegularFile(it) }
                .filter { it.extension.equals("jar", ignoreCase = true) }
                .filter { file ->
                    val relative = dir.relativize(file)
                    // No include patterns means include everything. If include patterns were given
                    // but none compiled, nothing is included rather than falling back to
                    // everything.
                    val included = if (includePatterns.isEmpty()) {
                        true
                    } else if (includeMatchers.isEmpty()) {
                        false
                    } else {
                        includeMatchers.any { matcher -> matcher.matches(relative) }
                    }
                    val excluded = excludeMatchers.isNotEmpty() && excludeMatchers.any { matcher -> matcher.matches(relative) }
                    included && !excluded
                }
                .map { it.toAbsolutePath().normalize() }
                .forEach { jars.add(it) }
        }
        return jars
    }

    internal fun normalizeAntGlob(pattern: String): String {
        var normalized = pattern.trim().replace('\\', '/')
        // Convert Ant-style `**/` at the start to `{,**/}` for Java glob compatibility.
        if (normalized.startsWith("**/")) {
            normalized = "{,**/}" + normalized.substring(3)
        }
        // Also handle `**/` in the middle: `lib/**/` → `lib/{,**/}`
        normalized = normalized.replace("/**/", "/{,**/}")
        return normalized
    }

    /**
     * Returns null instead of throwing when the normalized pattern is not a valid glob;
     * scanFilesetDir relies on this to drop bad patterns.
     */
    internal fun createGlobMatcher(pattern: String): PathMatcher? {
        val normalized = normalizeAntGlob(pattern)
        return runCatching {
            FileSystems.getDefault().getPathMatcher("glob:$normalized")
        }.getOrNull()
    }

    /**
     * Splits a pathelement path attribute into entries. On Windows only semicolons split. On a
     * Unix system, lib/a.jar:lib/b.jar gives two entries, while C:\lib\a.jar;D:\b.jar splits only
     * on semicolons because it contains both a semicolon and a drive letter.
     */
    internal fun splitPathAttribute(pathAttr: String): List<String> {
        // Detect Windows: the system path separator is ';' or os.name contains "windows".
        val isWindows = File.pathSeparatorChar == ';' || System.getProperty("os.name").contains("windows", ignoreCase = true)
        return if (isWindows) {
            // On Windows, split only on ';' — colons are part of drive letters (e.g. C:\lib)
            pathAttr.split(';').map { it.trim() }.filter { it.isNotBlank() }
        } else {
            // On Unix, colons are safe to split on. However, if the path contains ';'
            // and a drive letter pattern [A-Za-z]:[\\/], treat it as Windows.
            val hasWindowsDriveLetter = Regex("[a-zA-Z]:[\\\\/]").containsMatchIn(pathAttr)
            if (pathAttr.contains(';') && hasWindowsDriveLetter) {
                pathAttr.split(';').map { it.trim() }.filter { it.isNotBlank() }
            } else {
                // Otherwise both semicolons and the platform separator split, so
                // lib/a.jar;lib/b.jar also yields two entries on Unix.
                pathAttr.split(';', File.pathSeparatorChar)
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
            }
        }
    }

    /**
     * Walks every property element in document order. A file attribute is loaded before the same
     * element's name, and existing keys are never replaced, so the first definition of a name
     * wins, as in Ant.
     */
    private fun loadProperties(
        document: Document,
        basedir: Path,
        properties: MutableMap<String, String>,
    ) {
        val propertyNodes = document.getElementsByTagName("property")
        for (i in 0 until propertyNodes.length) {
            val element = propertyNodes.item(i) as? Element ?: continue

            val file = element.getAttribute("file").trim()
            if (file.isNotEmpty()) {
                val expanded = expandProperties(file, properties)
                val propFile = basedir.resolve(expanded).toAbsolutePath().normalize()
                if (Files.isRegularFile(propFile)) {
                    loadPropertiesFromFile(propFile, properties)
                }
            }

            val name = element.getAttribute("name").trim()
            if (name.isNotEmpty() && !properties.containsKey(name)) {
                if (element.hasAttribute("value")) {
                    // The value text is stored unexpanded; resolveAllProperties expands it once
                    // all properties are loaded.
                    properties[name] = element.getAttribute("value").trim()
                } else if (element.hasAttribute("location")) {
                    val location = element.getAttribute("location").trim()
                    val expanded = expandProperties(location, properties)
                    // A location, by contrast, is expanded now against only the properties defined
                    // so far, then made absolute under basedir.
                    properties[name] = basedir.resolve(expanded).toAbsolutePath().normalize().toString()
                }
            }
        }
    }

    private fun loadPropertiesFromFile(
        propFile: Path,
        properties: MutableMap<String, String>,
    ) {
        // A properties file that cannot be read or parsed adds nothing.
        runCatching {
            val loaded = Properties()
            Files.newInputStream(propFile).use { loaded.load(it) }
            for ((key, value) in loaded) {
                val k = key.toString().trim()
                val v = value.toString().trim()
                // Keys already set, including basedir and earlier definitions, are kept.
                if (!properties.containsKey(k)) {
                    properties[k] = v
                }
            }
        }
    }

    /**
     * Resolves property macros iteratively until no changes occur (capped at 5 rounds
     * to avoid infinite loops from recursive definitions).
     */
    private fun resolveAllProperties(properties: MutableMap<String, String>) {
        // Each round rewrites values in place from the current map, so a value can use results
        // from the same round. Chains such as a=${b}, b=${c}, c=x often settle in one round
        // because expandProperties iterates too. Values that keep changing stop after five rounds.
        repeat(5) {
            var anyChanged = false
            for ((key, value) in properties.entries) {
                val expanded = expandProperties(value, properties)
                if (expanded != value) {
                    properties[key] = expanded
                    anyChanged = true
                }
            }
            if (!anyChanged) return
        }
    }

    /**
     * Expands `${name}` references against the given property map, iterating until stable.
     * Unknown properties are left intact (e.g. `${unknown}` stays as-is).
     * Resolved property values may themselves contain property references, so we loop
     * until no more substitutions occur (capped at 10 iterations to avoid infinite loops).
     */
    fun expandProperties(text: String, properties: Map<String, String>): String {
        // With dir=build and out=${dir}/lib, the text ${out}/a.jar becomes ${dir}/lib/a.jar, then
        // build/lib/a.jar. The third pass finds no known name and returns.
        val propertyPattern = Regex("\\$\\{([^}]+)\\}")
        var result = text
        repeat(10) {
            var changed = false
            result = propertyPattern.replace(result) { matchResult ->
                val propertyName = matchResult.groupValues[1]
                // changed is set whenever a known name matches, even if the substitution gives the
                // same text, so a value referring to itself keeps looping until the cap.
                properties[propertyName]?.also { changed = true } ?: matchResult.value
            }
            if (!changed) return result
        }
        return result
    }

    private fun parseXml(
        file: Path,
        missing: MutableList<String>,
    ): Document? =
        runCatching {
            // External general and parameter entities, external DTD loading and entity reference
            // expansion are switched off, so parsing reads only the build file itself.
            val factory = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = false
                isExpandEntityReferences = false
                // Secure processing is required: if the parser rejects it, the throw reaches the
                // outer runCatching and the file is reported. The three features below are
                // optional, and their failures are ignored.
                setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true)
                runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
                runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
                runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
            }
            // normalize merges adjacent text nodes in the tree, and the safe call tolerates a null
            // root element.
            factory.newDocumentBuilder().parse(file.toFile()).also { it.documentElement?.normalize() }
        }.getOrElse { error ->
            missing += "ant.xml: ${file.toAbsolutePath().normalize()} (${error::class.simpleName ?: "error"})"
            // Any failure, whether in configuration, reading or parsing, is recorded in missing
            // with the exception's simple class name. The method then yields null, so the caller
            // skips this file and continues.
            null
        }
}
