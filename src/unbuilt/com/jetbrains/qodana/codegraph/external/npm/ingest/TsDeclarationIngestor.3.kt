/*
 * Links TypeScript declarations to one another after parsing: parent references, export aliases
 * and star re-exports held in the pending lists become parent edges and public exports in the
 * universe. resolveImportedParents drives the work, handling parents first, then both alias
 * passes, then star exports. Import specifiers resolve either relative to the importing file or
 * through a package entrypoint, preferring the candidate nearest in node_modules lookup order.
 * exportedTargets re-parses declaration files with the shared tree-sitter parser and follows
 * re-exports recursively.
 */
package com.jetbrains.qodana.codegraph.external.npm.ingest

import com.jetbrains.qodana.codegraph.external.ExternalExportForm
import com.jetbrains.qodana.codegraph.external.common.MutableUniverse
import com.jetbrains.qodana.codegraph.external.common.npmDeclarationPaths
import com.jetbrains.qodana.codegraph.external.common.npmPackageDirectory
import com.jetbrains.qodana.codegraph.external.common.npmPackageImportSpecifier
import org.treesitter.TSParser
import java.nio.file.Files
import java.nio.file.Path

/**
 * Lookups go through declarations and callableMixins, so resolution only finds ids already
 * recorded in those maps.
 */
internal class TsDeclarationIngestor(
  private val universe: MutableUniverse,
  private val packageEntrypoints: Map<String, List<Path>>,
  private val parser: TSParser,
) {
  private val declarations = LinkedHashMap<DeclarationKey, Long>()
  private val callableMixins = LinkedHashMap<CallableMixinKey, Long>()
  private val pendingParents = mutableListOf<PendingParent>()
  private val pendingPublicExportAliases = mutableListOf<PendingPublicExportAlias>()
  private val pendingStarExports = mutableListOf<PendingStarExport>()

  /**
   * Returns null when no candidate file exists, so callers decide their own fallback.
   */
  private fun resolveImportTarget(sourcePath: Path, specifier: String): Path? =
    when {
      // Relative specifiers try the npmDeclarationPaths candidates in order against the importer's
      // directory, and the first existing regular file wins.
      specifier.startsWith("./") || specifier.startsWith("../") ->
        npmDeclarationPaths(specifier)
          .asSequence()
          .map(sourcePath.parent::resolve)
          .firstOrNull(Files::isRegularFile)
      else -> {
        val packageSpecifier = npmPackageImportSpecifier(specifier) ?: return null
        val packageEntrypoint = resolvePackageEntrypoint(sourcePath, packageSpecifier.name) ?: return null
        // A bare package name with no subpath resolves to the entrypoint itself.
        val subpath = packageSpecifier.subpath ?: return packageEntrypoint
        val packageDirectory = npmPackageDirectory(packageEntrypoint) ?: return null
        // Normalizing and then checking startsWith rejects subpaths such as "../x" that would
        // escape the package directory.
        npmDeclarationPaths(subpath)
          .asSequence()
          .map(packageDirectory::resolve)
          .map(Path::normalize)
          .firstOrNull { it.startsWith(packageDirectory) && Files.isRegularFile(it) }
      }
    }

  /**
   * Candidates with no computable distance sort last via Int.MAX_VALUE; sortedBy is stable, so
   * ties keep the map's list order.
   */
  private fun resolvePackageEntrypoint(sourcePath: Path, packageName: String): Path? =
    packageEntrypoints[packageName]
      ?.asSequence()
      ?.filter(::isValidPackageEntrypointCandidate)
      ?.sortedBy { packageResolutionDistance(sourcePath, it) ?: Int.MAX_VALUE }
      ?.firstOrNull()

  /** Number of directory levels above [sourcePath] whose node_modules resolves to the candidate's package, or null. */
  private fun packageResolutionDistance(sourcePath: Path, candidatePath: Path): Int? {
    // Example: for package directory /repo/node_modules/@s/pkg the expected relative path is
    // @s/pkg; a source /repo/src/a.ts fails at /repo/src and matches at /repo, giving distance 1.
    val packageDirectory = npmPackageDirectory(candidatePath) ?: return null
    val nodeModulesDirectory =
      generateSequence(packageDirectory.parent) { it.parent }
        .firstOrNull { it.fileName?.toString() == "node_modules" }
        ?: return null
    val expectedPackageDirectory = nodeModulesDirectory.relativize(packageDirectory)
    // The walk starts at the source file's directory, so distance 0 means a node_modules folder
    // beside the importer.
    var directory = sourcePath.toAbsolutePath().normalize().parent
    var distance = 0
    while (directory != null) {
      if (directory.resolve("node_modules").resolve(expectedPackageDirectory).normalize() == packageDirectory) {
        return distance
      }
      directory = directory.parent
      distance += 1
    }
    return null
  }

  /** Resolves parent references via ingested imports. */
  fun resolveImportedParents() {
    for (pending in pendingParents) {
      // With no dot, substringBefore returns the whole name, so "Base" is its own qualifier, while
      // "ns.Base" gives qualifier "ns" and target "Base".
      val qualifier = pending.name.substringBefore('.', pending.name)
      val imported = pending.context.imports[qualifier]
      val resolvedTargetName =
        when {
          pending.name.contains('.') -> pending.name.substringAfterLast('.')
          // For an unqualified imported name, the import's targetName (the original name behind an
          // alias) is used when present.
          imported != null -> imported.targetName ?: pending.name
          else -> pending.name
        }
      val keys =
        if (imported != null) {
          val directKey =
            DeclarationKey(
              imported.declarationPath,
              imported.contextId,
              resolvedTargetName,
              pending.arity,
            )
          if (pending.name.contains('.')) {
            // For a qualified name, the key inside the imported namespace's context is tried
            // before the plain key in the import's context.
            val importedNamespaceName = imported.targetName?.takeUnless(String::isBlank) ?: qualifier
            listOf(
              DeclarationKey(
                imported.declarationPath,
                namespaceContextId(imported.contextId, importedNamespaceName),
                resolvedTargetName,
                pending.arity,
              ),
              directKey,
            )
          } else {
            listOf(directKey)
          }
        } else {
          listOf(
            DeclarationKey(
              pending.context.artifactKey.path,
              pending.context.contextId,
              resolvedTargetName,
              pending.arity,
            ),
          )
        }
      // For each key in order, a callable mixin wins over an exact declaration, which wins over a
      // match with defaulted type arguments; the first key yielding any id is used.
      val parentId =
        keys.asSequence().firstNotNullOfOrNull { key ->
          callableMixins[CallableMixinKey(key.path, key.contextId, callableMixinOwnerId(key), key.name)]
            ?: declarations[key]
            ?: declarationWithDefaultedTypeArguments(key)
        }
      // References that resolve to nothing are dropped without error.
      if (parentId != null) universe.addParent(pending.childId, parentId)
    }
    // These passes run after parent resolution, and each one reads declaration targets.
    resolvePendingPublicExportAliases()
    resolvePublicExportAliases()
    resolvePendingStarExports()
  }

  private fun resolvePendingPublicExportAliases() {
    for (alias in pendingPublicExportAliases) {
      declarationTargets(alias.targetPath, alias.localName).forEach { targetId ->
        recordPublicExport(alias.context, alias.exportedName, targetId, alias.exportForm)
      }
    }
  }

  private fun resolvePendingStarExports() {
    for (starExport in pendingStarExports) {
      exportedTargets(starExport.targetPath).forEach { (exportName, targetId) ->
        recordPublicExport(starExport.context, exportName, targetId, ExternalExportForm.NAMED)
      }
    }
  }

  private fun exportedTargets(path: Path, visited: Set<Path> = emptySet()): List<Pair<String, Long>> {
    // visited covers only the current re-export chain, which stops cycles; files reached by
    // several routes may be read again, and distinct removes the repeats.
    if (path in visited) return emptyList()
    // A file that cannot be read contributes no exports.
    val bytes = runCatching { Files.readAllBytes(path) }.getOrElse { return emptyList() }
    val root = parser.parseString(null, bytes.toString(Charsets.UTF_8)).rootNode
    return root.namedChildList().flatMap { statement ->
      if (statement.type != "export_statement") return@flatMap emptyList()
      val statementText = statement.nodeText(bytes).trim()
      // Default exports are skipped, so star re-exports never pass on a default.
      if (statementText.startsWith("export default")) return@flatMap emptyList()

      // STAR_EXPORT's first group is taken as a module specifier, and that file's exports are
      // gathered recursively.
      STAR_EXPORT.matchEntire(statementText)?.let { match ->
        val referencedPath = resolveImportTarget(path, match.groupValues[1]) ?: return@flatMap emptyList()
        return@flatMap exportedTargets(referencedPath, visited + setOf(path))
      }

      EXPORT_CLAUSE.matchEntire(statementText)?.let { match ->
        val source = match.groupValues[2]
        // An empty source means names local to this file; an unresolvable source also falls back
        // to this file.
        val referencedPath = if (source.isBlank()) path else resolveImportTarget(path, source) ?: path
        return@flatMap match.groupValues[1].split(',').flatMap { rawSpecifier ->
          val specifier = rawSpecifier.trim().removePrefix("type ")
          // Example: "type A as B" loses its "type " prefix, then splits into local name A and
          // exported name B.
          val parts = specifier.split(Regex("""\s+as\s+"""), limit = 2)
          val localName = parts.firstOrNull()?.trim().orEmpty()
          val exportedName = (parts.getOrNull(1) ?: localName).trim()
          val localNamePattern = Regex("""[A-Za-z_$][A-Za-z0-9_$]*""")
          // Specifiers that are not plain identifiers, such as quoted names or leftovers from a
          // trailing comma, yield nothing.
          if (!localNamePattern.matches(localName) || !localNamePattern.matches(exportedName)) {
            emptyList()
          } else {
            declarationTargets(referencedPath, localName).map { targetId -> exportedName to targetId }
          }
        }
      }

      // Type-like declarations are tried before variables, so "export declare abstract class
      // Foo<T>" yields Foo.
      val directExportName =
        Regex("""^export\s+(?:declare\s+)?(?:abstract\s+)?(?:class|interface|function|type|enum)\s+([A-Za-z_$][A-Za-z0-9_$]*)""")
          .find(statementText)
          ?.groupValues
          ?.get(1)
          ?: Regex("""^export\s+(?:declare\s+)?(?:const|let|var)\s+([A-Za-z_$][A-Za-z0-9_$]*)""")
            .find(statementText)
            ?.groupValues
            ?.get(1)
      directExportName?.let { name -> declarationTargets(path, name).map { targetId -> name to targetId } }.orEmpty()
    }.distinct()
  }

}
