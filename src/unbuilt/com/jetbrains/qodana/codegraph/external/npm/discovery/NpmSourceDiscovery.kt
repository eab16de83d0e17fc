/*
 * Collects TypeScript declaration files from a project's node_modules trees and from the
 * TypeScript standard library, wrapping each one as an ExternalSource tagged as a heuristic NPM
 * artifact. discoverSources resolves the node_modules roots first. It then optionally walks the
 * lib.*.d.ts files chosen through tsconfig, following their reference-lib directives. Last, it
 * lists every package directory and expands each package's types entry into a closure of reachable
 * declaration files. Problems are appended as text to the caller's missing list instead of being
 * thrown, and every parse goes through the one tree-sitter parser the instance holds.
 */
package com.jetbrains.qodana.codegraph.external.npm.discovery

import com.jetbrains.qodana.codegraph.external.ArtifactUsage
import com.jetbrains.qodana.codegraph.external.BuildScopeKind
import com.jetbrains.qodana.codegraph.external.ExternalArtifactKind
import com.jetbrains.qodana.codegraph.external.ExternalLangFamily
import com.jetbrains.qodana.codegraph.external.NpmExternalConfig
import com.jetbrains.qodana.codegraph.external.common.ExternalSource
import com.jetbrains.qodana.codegraph.external.common.JsonSupport
import com.jetbrains.qodana.codegraph.external.common.ScopeBindingMode
import com.jetbrains.qodana.codegraph.external.common.ScopeSegment
import com.jetbrains.qodana.codegraph.external.common.npmDeclarationPaths
import com.jetbrains.qodana.codegraph.external.common.npmPackageDirectory
import com.jetbrains.qodana.codegraph.external.common.npmPackageImportSpecifier
import com.jetbrains.qodana.codegraph.external.common.resolvePath
import com.jetbrains.qodana.codegraph.external.npm.ingest.namedChildList
import com.jetbrains.qodana.codegraph.external.npm.ingest.nodeText
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TreeSitterTypescript

internal class NpmSourceDiscovery {

    /**
     * Construction fails with IllegalStateException if the TypeScript grammar cannot be set. The
     * parser is reused by both declaration scans.
     */
    private val parser = TSParser().apply {
        check(setLanguage(TreeSitterTypescript())) { "failed to initialize tree-sitter-typescript" }
    }

    /**
     * The TS lib files come before package files in the result. The linked set keeps first-seen
     * order and drops any source equal to one already added.
     */
    fun discoverSources(
        projectRoot: Path,
        config: NpmExternalConfig,
        missing: MutableList<String>,
    ): List<ExternalSource> {
        // Roots are resolved before anything else because the TS lib lookup searches them for the
        // typescript package.
        val nodeModulesRoots = resolveNodeModulesRoots(projectRoot, config, missing)
        val sources = linkedSetOf<ExternalSource>()
        if (config.includeTsStandardLib) {
            sources.addAll(discoverTsLibSources(projectRoot, config, nodeModulesRoots, missing))
        }
        for (nodeModules in nodeModulesRoots) {
            sources.addAll(discoverPackageSources(nodeModules, missing))
        }
        return sources.toList()
    }

    /**
     * The default projectRoot/node_modules is added silently, and only when it exists. Configured
     * directories that do not exist are reported in missing, and equal paths collapse in the
     * linked set.
     */
    private fun resolveNodeModulesRoots(
        projectRoot: Path,
        config: NpmExternalConfig,
        missing: MutableList<String>,
    ): List<Path> {
        val roots = linkedSetOf<Path>()
        val defaultNodeModules = projectRoot.resolve("node_modules")
        if (Files.isDirectory(defaultNodeModules)) {
            roots.add(defaultNodeModules)
        }
        for (configured in config.nodeModulesDirs) {
            val resolved = resolvePath(projectRoot, configured)
            if (Files.isDirectory(resolved)) roots.add(resolved)
            else missing.add("npm.nodeModulesDir: missing $resolved")
        }
        return roots.toList()
    }

    private fun discoverTsLibSources(
        projectRoot: Path,
        config: NpmExternalConfig,
        nodeModulesRoots: List<Path>,
        missing: MutableList<String>,
    ): List<ExternalSource> {
        // The first root that contains typescript/lib wins. If no root has one, no lib sources are
        // produced and nothing is reported.
        val libDir = nodeModulesRoots
            .asSequence()
            .map { it.resolve("typescript").resolve("lib") }
            .firstOrNull { Files.isDirectory(it) }
            ?: return emptyList()

        val libFileNames = resolveLibFileNames(projectRoot, config)
        val out = ArrayList<ExternalSource>()
        val visited = linkedSetOf<Path>()

        // Depth-first walk: each lib file is emitted and then its own referenced libs are visited
        // recursively.
        fun visitLibFile(fileName: String) {
            val file = libDir.resolve(fileName).normalize()
            // Normalizing and then checking the prefix stops a name such as "../x" from reaching
            // files outside the lib directory.
            if (!file.startsWith(libDir)) return
            // A file is marked visited before its existence check, so libs that reference each
            // other cannot loop and a missing file is reported once.
            if (!visited.add(file)) return
            if (Files.isRegularFile(file)) {
                out.add(
                    ExternalSource(
                        kind = "npm-lib-dts",
                        path = file,
                        langFamily = ExternalLangFamily.NPM,
                        artifactKind = ExternalArtifactKind.TS_LIB_DTS,
                        usage = ArtifactUsage.HEURISTIC,
                        scopeSegments = listOf(ScopeSegment(BuildScopeKind.HEURISTIC, "npm-lib")),
                        scopeBindingMode = ScopeBindingMode.FAMILY_SHARED,
                    ),
                )
                referencedLibFileNames(file, missing).forEach(::visitLibFile)
            } else {
                missing.add("npm.lib: $file not found")
            }
        }

        libFileNames.forEach(::visitLibFile)
        return out
    }

    /**
     * Reads reference-lib names only from the file header. Scanning stops at the first line that
     * is neither blank, a comment, nor a triple-slash directive.
     */
    private fun referencedLibFileNames(file: Path, missing: MutableList<String>): List<String> {
        val content = runCatching { Files.readString(file) }.getOrElse { error ->
            missing.add("npm.lib: $file could not be read (${error::class.simpleName ?: "error"})")
            return emptyList()
        }
        val result = linkedSetOf<String>()
        var inBlockComment = false
        for (line in content.lineSequence()) {
            val trimmed = line.trim()
            // Inside a multi-line block comment, lines are skipped until one contains the closing
            // marker.
            if (inBlockComment) {
                if (trimmed.contains("*/")) inBlockComment = false
                continue
            }
            if (trimmed.isEmpty()) continue
            if (trimmed.startsWith("/*")) {
                // A block comment that opens and closes on the same line does not enter block
                // mode.
                inBlockComment = !trimmed.contains("*/")
                continue
            }
            if (trimmed.startsWith("//") && !trimmed.startsWith("///")) continue
            // Plain // comments were skipped just above, so any other non-directive line marks the
            // end of the header.
            if (!trimmed.startsWith("///")) break

            // Triple-slash lines that are not lib references, such as path or types references,
            // are ignored.
            val match = referenceLibDirective.matchEntire(trimmed) ?: continue
            // For example, reference lib="es2015.core" adds lib.es2015.core.d.ts.
            result.add(libFileNameFor(match.groups["lib"]?.value ?: continue))
        }
        return result.toList()
    }

    /**
     * tsconfig.json `compilerOptions.lib` -> the matching `lib.<name>.d.ts` filenames.
     * Falls back to the configured default set when tsconfig is absent, unreadable or has no lib entry.
     */
    private fun resolveLibFileNames(projectRoot: Path, config: NpmExternalConfig): List<String> {
        // An explicit tsconfigPath is resolved against the project root; otherwise tsconfig.json
        // in the root is used.
        val tsconfig = config.tsconfigPath
            ?.let { resolvePath(projectRoot, it) }
            ?: projectRoot.resolve("tsconfig.json")
        // Any read or parse exception turns into null, which selects the configured default list.
        val declaredLibs = runCatching {
            if (!Files.isRegularFile(tsconfig)) return@runCatching null
            val root = JsonSupport.mapper.readTree(tsconfig.toFile()) ?: return@runCatching null
            val libNode = root.path("compilerOptions").path("lib")
            // An empty lib array counts as no declaration, so the defaults apply instead of no
            // libs at all.
            if (!libNode.isArray || libNode.isEmpty) return@runCatching null
            libNode.mapNotNull { it.asText(null) }
                .map(::libFileNameFor)
                .distinct()
                .takeIf { it.isNotEmpty() }
        }.getOrNull()

        return declaredLibs ?: config.defaultLibFiles
    }

    /**
     * Entries are lowercased. "ES2015" becomes lib.es2015.d.ts; "lib.dom.d.ts", "lib.dom.d" and
     * "lib.dom" all become lib.dom.d.ts.
     */
    private fun libFileNameFor(libEntry: String): String {
        val normalized = libEntry.trim().lowercase()
        return when {
            normalized.startsWith("lib.") -> normalized.removeSuffix(".d.ts").removeSuffix(".d") + ".d.ts"
            else -> "lib.$normalized.d.ts"
        }
    }

    /**
     * Each package's types entry seeds a declaration closure, and every file in that closure
     * becomes its own source. The entrypoint is recomputed per file because the closure can cross
     * into other packages through bare specifiers; the seed file is the fallback.
     */
    private fun discoverPackageSources(nodeModules: Path, missing: MutableList<String>): List<ExternalSource> {
        val packageDirs = listPackageDirs(nodeModules)
        val out = ArrayList<ExternalSource>()
        for ((packageName, packageDir) in packageDirs) {
            // The `typescript` package itself is skipped here.
            if (packageName == "typescript") continue
            // Packages without a resolvable declaration are reported and contribute nothing.
            val dtsFile = resolveTypesEntry(nodeModules, packageName, packageDir)
            if (dtsFile == null) {
                missing.add("npm.package: no .d.ts found for $packageName under $packageDir")
                continue
            }
            declarationClosure(dtsFile).forEach { declaration ->
                out.add(
                    ExternalSource(
                        kind = "npm-package-dts",
                        path = declaration.path,
                        langFamily = ExternalLangFamily.NPM,
                        artifactKind = ExternalArtifactKind.NPM_PACKAGE_DTS,
                        usage = ArtifactUsage.HEURISTIC,
                        scopeSegments = listOf(ScopeSegment(BuildScopeKind.HEURISTIC, "npm-packages")),
                        scopeBindingMode = ScopeBindingMode.FAMILY_SHARED,
                        npmPackageExportReachable = declaration.exportReachable,
                        npmPackagePublicExportNames = declaration.publicExportNames,
                        npmPackageEntrypoint = packageDeclarationEntrypoint(declaration.path) ?: dtsFile,
                    ),
                )
            }
        }
        return out
    }

    /**
     * A null publicExportNames is the widest state: a reachable entry with null is never
     * revisited. An empty set marks a file reached through named or namespace re-exports, which
     * publishes none of its names.
     */
    private data class DeclarationClosureEntry(
        val path: Path,
        val exportReachable: Boolean,
        val publicExportNames: Set<String>? = null,
    )

    /**
     * Breadth-first walk over imports and re-exports. A file may be visited again when a later
     * path makes it reachable or widens its public names.
     */
    private fun declarationClosure(entry: Path): List<DeclarationClosureEntry> {
        val pending = ArrayDeque<DeclarationClosureEntry>()
        val visited = linkedMapOf<Path, DeclarationClosureEntry>()
        /**
         * The seed is made absolute and normalized so it matches the normalized paths that
         * resolution produces for the visited map.
         */
        pending.addLast(DeclarationClosureEntry(entry.toAbsolutePath().normalize(), exportReachable = true))

        while (pending.isNotEmpty()) {
            var current = pending.removeFirst()
            // Paths that are not regular files are dropped without being recorded.
            if (!Files.isRegularFile(current.path)) continue
            val previous = visited[current.path]
            if (previous != null) {
                // An unreachable arrival adds nothing to a visited file. A file already reachable
                // with unrestricted names cannot be widened further.
                if (!current.exportReachable || previous.exportReachable && previous.publicExportNames == null) continue
                // Merging: if previous was unreachable, current's names are taken. If current is
                // unrestricted, the result is null. Otherwise the two are united, so previous {A}
                // plus current {B} gives {A, B}.
                val publicExportNames = if (!previous.exportReachable)
                    current.publicExportNames
                else if (current.publicExportNames == null)
                    null
                else
                    previous.publicExportNames.orEmpty() + current.publicExportNames
                // Stopping when nothing changed ends the walk, because name sets only grow and
                // reachability only goes from false to true.
                if (previous.exportReachable && publicExportNames == previous.publicExportNames) continue
                current = current.copy(
                    exportReachable = true,
                    publicExportNames = publicExportNames,
                )
            }
            // Overwriting keeps the file's original position in the linked map. The file is then
            // rescanned so the upgrade reaches its own references.
            visited[current.path] = current

            // An unreadable file is treated as empty, so it stays in the closure but leads
            // nowhere.
            val source = runCatching { Files.readString(current.path) }.getOrDefault("")
            val references = declarationReferences(source)
            // Imported files join the closure but are not export-reachable from this path.
            declarationImports(source).forEach { specifier ->
                follow(current, pending, specifier, exportReachable = false)
            }
            // Named re-exports need at least one valid export name to be followed; a clause whose
            // names were all rejected leads nowhere.
            references
                .filterNot { it.kind == DeclarationReferenceKind.STAR }
                .forEach { reference ->
                    // Named and namespace re-exports make the target reachable without publishing its names.
                    if (current.exportReachable && (
                            reference.kind == DeclarationReferenceKind.NAMESPACE ||
                                reference.namedExports.isNotEmpty()
                            )
                    ) {
                        follow(current, pending, reference.specifier, exportReachable = true, publicExportNames = emptySet())
                    }
                }
            // Star re-exports pass the current public-name restriction on unchanged. From the
            // unrestricted seed this stays null.
            references
                .filter { it.kind == DeclarationReferenceKind.STAR }
                .forEach { reference ->
                    if (current.exportReachable) {
                        // The positional true is exportReachable.
                        follow(current, pending, reference.specifier, true, current.publicExportNames)
                    }
                }
        }
        /**
         * The order is first-visit order, because later upgrades do not reorder the linked map.
         */
        return visited.values.toList()
    }

    /**
     * Specifiers that cannot be resolved are dropped without a report.
     */
    private fun follow(
        current: DeclarationClosureEntry,
        pending: ArrayDeque<DeclarationClosureEntry>,
        specifier: String,
        exportReachable: Boolean,
        publicExportNames: Set<String>? = null,
    ) {
        resolveDeclarationSpecifier(current, specifier)?.let { path ->
            pending.addLast(DeclarationClosureEntry(path, exportReachable, publicExportNames))
        }
    }

    /**
     * Relative specifiers resolve only inside the current file's own package directory, trying
     * npmDeclarationPaths candidates in order. Anything else is treated as a bare package
     * specifier.
     */
    private fun resolveDeclarationSpecifier(current: DeclarationClosureEntry, specifier: String): Path? {
        if (specifier.startsWith("./") || specifier.startsWith("../")) {
            val currentPackageDir = npmPackageDirectory(current.path) ?: return null
            return npmDeclarationPaths(specifier)
                .asSequence()
                .map { current.path.parent.resolve(it).normalize() }
                .firstOrNull { it.startsWith(currentPackageDir) && Files.isRegularFile(it) }
        }
        return resolveBarePackageDeclaration(current.path, specifier)
    }

    /**
     * Walks up from the importing file's directory, checking each ancestor's node_modules so that
     * the nearest package wins.
     */
    private fun resolveBarePackageDeclaration(sourcePath: Path, specifier: String): Path? {
        val packageSpecifier = npmPackageImportSpecifier(specifier) ?: return null

        var directory: Path? = sourcePath.toAbsolutePath().normalize().parent
        while (directory != null) {
            val nodeModules = directory.resolve("node_modules")
            val packageDir = nodeModules.resolve(packageSpecifier.name).normalize()
            // When a subpath is given but none of its candidates exist at this level, the
            // package's main types entry at the same level is used instead.
            packageSpecifier.subpath
                ?.let { subpath ->
                    npmDeclarationPaths(subpath)
                        .asSequence()
                        .map { packageDir.resolve(it).normalize() }
                        .firstOrNull { it.startsWith(packageDir) && Files.isRegularFile(it) }
                }
                ?.let { return it }
            resolveTypesEntry(nodeModules, packageSpecifier.name, packageDir)?.let { return it }
            directory = directory.parent
        }
        return null
    }

    private fun packageDeclarationEntrypoint(path: Path): Path? {
        val packageDir = npmPackageDirectory(path) ?: return null
        val nodeModules = generateSequence(packageDir.parent) { it.parent }
            .firstOrNull { it.fileName?.toString() == "node_modules" }
            ?: return null
        val relative = nodeModules.relativize(packageDir)
        // Guards against a package directory that is itself the node_modules directory.
        if (relative.nameCount == 0) return null
        val packageName = relative.joinToString("/") { it.toString() }
        return resolveTypesEntry(nodeModules, packageName, packageDir)
    }

    /**
     * Only top-level import statements and import aliases are read. The first string literal
     * inside each is taken as the module specifier, with its quotes trimmed.
     */
    private fun declarationImports(source: String): List<String> {
        // Node text is sliced from the UTF-8 bytes because tree-sitter positions are byte offsets.
        val bytes = source.toByteArray(Charsets.UTF_8)
        // Each call parses the whole source again, so declarationClosure parses every file twice.
        val rootNode = parser.parseString(null, source).rootNode
        return rootNode.namedChildList().mapNotNull { statement ->
            if (statement.type != "import_statement" && statement.type != "import_alias") return@mapNotNull null
            val sourceString = firstDescendantOfType(statement, "string") ?: return@mapNotNull null
            sourceString.nodeText(bytes).trim('"', '\'')
        }
    }

    /**
     * Pre-order depth-first search over named children only.
     */
    private fun firstDescendantOfType(node: TSNode, type: String): TSNode? {
        if (node.type == type) return node
        for (child in node.namedChildList()) {
            firstDescendantOfType(child, type)?.let { return it }
        }
        return null
    }

    private data class DeclarationReference(
        val specifier: String,
        val kind: DeclarationReferenceKind,
        val namedExports: List<ExportName> = emptyList(),
    )

    /**
     * localName is the name inside the module, and exportedName is the name it is published under.
     */
    private data class ExportName(val localName: String, val exportedName: String)

    /**
     * NAMESPACE is export * as ns, STAR is a bare export *, and NAMED is an export clause with a
     * from specifier.
     */
    private enum class DeclarationReferenceKind { STAR, NAMED, NAMESPACE }

    /**
     * Only top-level export statements with a string child, that is, a from specifier, count.
     * Local exports without one are ignored.
     */
    private fun declarationReferences(source: String): List<DeclarationReference> {
        val bytes = source.toByteArray(Charsets.UTF_8)
        val rootNode = parser.parseString(null, source).rootNode
        return rootNode.namedChildList().mapNotNull { statement ->
            if (statement.type != "export_statement") return@mapNotNull null
            val specifier = statement.namedChildList()
                .firstOrNull { child -> child.type == "string" }
                ?.nodeText(bytes)
                ?.trim('"', '\'')
                ?: return@mapNotNull null
            val statementText = statement.nodeText(bytes).trimStart()
            when {
                // This prefix must be tested before the plain "export *" case, which would also
                // match it.
                statementText.startsWith("export * as") ->
                    DeclarationReference(specifier, DeclarationReferenceKind.NAMESPACE)
                statementText.startsWith("export *") ->
                    DeclarationReference(specifier, DeclarationReferenceKind.STAR)
                else -> statement.namedChildList()
                    .firstOrNull { child -> child.type == "export_clause" }
                    ?.let { clause ->
                        DeclarationReference(
                            specifier,
                            DeclarationReferenceKind.NAMED,
                            clause.namedChildList().mapNotNull { exported ->
                                val text = exported.nodeText(bytes).trim()
                                    .removePrefix("type ")
                                // "type Foo as Bar" loses its type prefix and splits into local
                                // Foo and exported Bar, while "Baz" gives Baz for both. Names that
                                // are not identifiers, such as quoted strings, fail the regex
                                // below and are dropped.
                                val parts = text.split(Regex("""\s+as\s+"""), limit = 2)
                                val local = parts.firstOrNull()?.trim().orEmpty()
                                val exported = parts.getOrElse(1) { local }.trim()
                                ExportName(local, exported)
                                    .takeIf {
                                        local.matches(Regex("""[A-Za-z_$][A-Za-z0-9_$]*""")) &&
                                        exported.matches(Regex("""[A-Za-z_$][A-Za-z0-9_$]*"""))
                                    }
                            },
                        )
                    }
            }
        }
    }

    private fun listPackageDirs(nodeModules: Path): List<Pair<String, Path>> {
        if (!Files.isDirectory(nodeModules)) return emptyList()
        val out = ArrayList<Pair<String, Path>>()
        Files.list(nodeModules).use { stream ->
            stream.sorted().forEach { entry ->
                if (!Files.isDirectory(entry)) return@forEach
                val entryName = entry.name
                if (entryName.startsWith(".")) return@forEach
                if (entryName.startsWith("@")) {
                    // Scoped packages: @scope/<pkg>
                    runCatching {
                        Files.list(entry).use { scoped ->
                            scoped.sorted().forEach { scopedEntry ->
                                if (Files.isDirectory(scopedEntry)) {
                                    out.add("$entryName/${scopedEntry.name}" to scopedEntry)
                                }
                            }
                        }
                    }
                } else {
                    out.add(entryName to entry)
                }
            }
        }
        return out
    }

    private fun resolveTypesEntry(nodeModules: Path, packageName: String, packageDir: Path): Path? {
        val packageJson = packageDir.resolve("package.json")
        val json = if (Files.isRegularFile(packageJson)) {
            runCatching { JsonSupport.mapper.readTree(packageJson.toFile()) }.getOrNull()
        } else null

        val declaredTypes = json?.let { node ->
            (node.get("types") ?: node.get("typings"))?.asText(null)
        }
        if (!declaredTypes.isNullOrBlank()) {
            val resolved = packageDir.resolve(declaredTypes).normalize()
            if (Files.isRegularFile(resolved)) return resolved
            val declaration = packageDir.resolve(withDtsExtension(declaredTypes)).normalize()
            if (Files.isRegularFile(declaration)) return declaration
        }

        val mainField = json?.get("main")?.asText(null)
        if (!mainField.isNullOrBlank()) {
            val resolved = packageDir.resolve(withDtsExtension(mainField)).normalize()
            if (Files.isRegularFile(resolved)) return resolved
        }

        val indexDts = packageDir.resolve("index.d.ts")
        if (Files.isRegularFile(indexDts)) return indexDts

        val indexTs = packageDir.resolve("index.ts")
        if (Files.isRegularFile(indexTs)) return indexTs

        // Fallback: @types/<pkg>
        val typesPackageName = packageName.removePrefix("@").replace("/", "__")
        val typesIndex = nodeModules.resolve("@types").resolve(typesPackageName).resolve("index.d.ts")
        if (Files.isRegularFile(typesIndex)) return typesIndex

        return null
    }

    private fun withDtsExtension(mainField: String): String {
        // Normalize "./lib/index.js" -> "./lib/index.d.ts".
        val withoutExt = mainField.removeSuffix(".js").removeSuffix(".jsx").removeSuffix(".mjs").removeSuffix(".cjs")
        return "$withoutExt.d.ts"
    }

    /**
     * The pattern must match the whole trimmed line. The back-reference requires the closing quote
     * to match the opening one, and the lib group captures the name inside.
     */
    private companion object {
        // `/// <reference lib="..." />` directive; only read from a file's leading comment block.
        val referenceLibDirective = Regex(
            """///\s*<reference\s+[^>]*\blib\s*=\s*(['"])(?<lib>[^'"]+)\1[^>]*>\s*""",
        )
    }
}
