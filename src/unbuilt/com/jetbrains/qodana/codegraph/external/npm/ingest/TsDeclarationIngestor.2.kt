/*
 * Parses one TypeScript declaration file with tree-sitter and sends each top-level node, in source
 * order, to dispatch with a shared IngestContext. The context carries several things: a context
 * id, which is global for library declaration files and otherwise taken from the file's path;
 * package provenance; a module owner type; and an import alias map built by regex scans of the raw
 * text. The maps and pending lists are instance fields, so what one ingestFile call records stays
 * visible to every later call on the same ingestor.
 */
package com.jetbrains.qodana.codegraph.external.npm.ingest

import com.jetbrains.qodana.codegraph.external.ExternalArtifactKind
import com.jetbrains.qodana.codegraph.external.common.ArtifactKey
import com.jetbrains.qodana.codegraph.external.common.ExternalSource
import com.jetbrains.qodana.codegraph.external.common.MutableUniverse
import org.treesitter.TSParser
import org.treesitter.TreeSitterTypescript
import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads TypeScript declaration sources, parses them, and collects the import aliases
 * and default-export names that they refer to.
 */
class TsDeclarationIngestor(
  private val universe: MutableUniverse,
  private val packageEntrypoints: Map<String, List<Path>> = emptyMap(),
) {
  /**
   * Every map here is a LinkedHashMap, so iterating it follows insertion order, which is the order
   * in which files and nodes were ingested.
   */
  private val declarations = LinkedHashMap<DeclarationKey, Long>()
  private val methodsByDeclaration = LinkedHashMap<DeclarationKey, MutableSet<Long>>()
  private val fieldsByDeclaration = LinkedHashMap<DeclarationKey, MutableSet<Long>>()
  private val requiredTypeArguments = LinkedHashMap<DeclarationKey, Int>()
  private val callableMixins = LinkedHashMap<CallableMixinKey, Long>()
  private val pendingParents = ArrayList<PendingParent>()
  private val pendingExportEquals = ArrayList<PendingExportEquals>()
  private val pendingPublicExportAliases = ArrayList<PendingPublicExportAlias>()
  private val pendingStarExports = ArrayList<PendingStarExport>()
  private val pendingNamespaceMemberAliases = ArrayList<PendingNamespaceMemberAlias>()
  private val namespaceDeclarations = LinkedHashMap<String, MutableList<PendingNamespaceMemberAlias>>()
  /**
   * The parser is created once per ingestor. If setLanguage returns false, check throws and
   * construction fails, so no file is ever parsed without a grammar.
   */
  private val parser = TSParser().also { check(it.setLanguage(TreeSitterTypescript())) { "failed to initialize tree-sitter-typescript" } }

  fun ingestFile(source: ExternalSource) {
    // The path is made absolute and normalized, so "a/../b.d.ts" and "b.d.ts" reached from the
    // same working directory give one key.
    val fileKey = ArtifactKey(source.langFamily, source.path.toAbsolutePath().normalize())
    val bytes = Files.readAllBytes(source.path)
    val text = String(bytes, Charsets.UTF_8)
    val tree = parser.parseString(null, text)
    val root = tree.rootNode
    // A TS_LIB_DTS file always goes to GLOBAL_CONTEXT. Any other file goes to GLOBAL_CONTEXT only
    // when no package context can be derived from its path.
    val contextId = if (source.artifactKind == ExternalArtifactKind.TS_LIB_DTS) GLOBAL_CONTEXT else packageContextIdFromPath(source.path) ?: GLOBAL_CONTEXT
    // Library declaration files carry no package provenance.
    val scopedProvenance = npmPackageProvenance(source.path)
    val provenance = if (source.artifactKind == ExternalArtifactKind.TS_LIB_DTS) null else scopedProvenance
    val contextOwnerType = moduleOwnerType(contextId, fileKey, provenance)
    val imports = imports(source.path, text)
    // The public export root is set only for a file that is in a package context and is marked
    // export-reachable. Otherwise it is null.
    val publicExportRoot = if (contextId != GLOBAL_CONTEXT && source.npmPackageExportReachable) contextId else null
    val publicExportNames = source.npmPackagePublicExportNames
    val context = IngestContext(
      contextId,
      contextOwnerType,
      bytes,
      fileKey,
      provenance?.name,
      provenance?.version,
      provenance?.declarationPath,
      imports,
      publicExportRoot,
      publicExportNames,
    )
    root.childList().forEach { dispatch(it, context) }
  }

  /**
   * For example, an alias with contextId "pkg" and targetName "Foo" becomes "npm:pkg:Foo". A
   * namespace alias has an empty target name and gives "npm:pkg:".
   */
  private fun typeReferenceAliases(context: IngestContext): Map<String, String> =
    context.imports.mapValues { (_, alias) -> "npm:${alias.contextId}:${alias.targetName}" }

  /**
   * Six regex passes run in a fixed order over lines that start with import. When a local name
   * appears in more than one pass, the later assignment replaces the earlier one. Imports whose
   * module cannot be resolved are skipped.
   */
  private fun imports(sourcePath: Path, source: String): Map<String, ImportAlias> {
    val map = LinkedHashMap<String, ImportAlias>()
    // This pass handles `import D, * as NS from 'm'`. D maps to the target's default export name,
    // or "default" if none is found. NS gets an empty target name, standing for the whole module.
    Regex("""(?m)^\s*import\s+(?:type\s+)?([A-Za-z_$][A-Za-z0-9_$]*)\s*,\s*\*\s+as\s+([A-Za-z_$][A-Za-z0-9_$]*)\s+from\s+['\"]([^'\"]+)['\"]""")
      .findAll(source)
      .forEach { match ->
        val target = resolveImportTarget(sourcePath, match.groupValues[3]) ?: return@forEach
        val targetContext = packageContextIdFromPath(target) ?: GLOBAL_CONTEXT
        val defaultName = defaultExportTargetName(target) ?: "default"
        map[match.groupValues[1]] = ImportAlias(defaultName, target, targetContext)
        map[match.groupValues[2]] = ImportAlias("", target, targetContext)
      }
    Regex("""(?m)^\s*import\s+(?:type\s+)?([A-Za-z_$][A-Za-z0-9_$]*)\s*,\s*\{([^}]*)}\s+from\s+['\"]([^'\"]+)['\"]""")
      .findAll(source)
      .forEach { match ->
        val target = resolveImportTarget(sourcePath, match.groupValues[3]) ?: return@forEach
        val targetContext = packageContextIdFromPath(target) ?: GLOBAL_CONTEXT
        val defaultName = defaultExportTargetName(target) ?: "default"
        map[match.groupValues[1]] = ImportAlias(defaultName, target, targetContext)
        // Each specifier loses a leading "type ", then is split once on "as". "Foo as Bar" gives
        // local Bar for export Foo, and plain "Foo" names both sides. Specifiers that are not
        // identifiers, such as the empty piece after a trailing comma, are dropped.
        match.groupValues[2].split(',').forEach { spec ->
          val segments = spec.trim().removePrefix("type ").split(Regex("\\s+as\\s+"), limit = 2)
          val exported = segments.firstOrNull()?.trim().orEmpty()
          val local = segments.getOrElse(1) { exported }.trim()
          if (exported.matches(Regex("[A-Za-z_$][A-Za-z0-9_$]*")) && local.matches(Regex("[A-Za-z_$][A-Za-z0-9_$]*"))) {
            map[local] = ImportAlias(importTargetName(target, exported), target, targetContext)
          }
        }
      }
    Regex("""(?m)^\s*import\s+(?:type\s+)?([A-Za-z_$][A-Za-z0-9_$]*)\s+from\s+['\"]([^'\"]+)['\"]""")
      .findAll(source)
      .forEach { match ->
        val target = resolveImportTarget(sourcePath, match.groupValues[2]) ?: return@forEach
        val targetContext = packageContextIdFromPath(target) ?: GLOBAL_CONTEXT
        val targetName = defaultExportTargetName(target) ?: "default"
        map[match.groupValues[1]] = ImportAlias(targetName, target, targetContext)
      }
    // This pass handles named-only imports. Here the module is resolved inside the per-specifier
    // loop, so the resolution is repeated for each name.
    Regex("""(?m)^\s*import\s+(?:type\s+)?\{([^}]*)}\s+from\s+['\"]([^'\"]+)['\"]""")
      .findAll(source)
      .forEach { match ->
        match.groupValues[1].split(',').forEach { spec ->
          val segments = spec.trim().removePrefix("type ").split(Regex("\\s+as\\s+"), limit = 2)
          val exported = segments.firstOrNull()?.trim().orEmpty()
          val local = segments.getOrElse(1) { exported }.trim()
          if (exported.matches(Regex("[A-Za-z_$][A-Za-z0-9_$]*")) && local.matches(Regex("[A-Za-z_$][A-Za-z0-9_$]*"))) {
            // return@forEach exits the innermost lambda, the per-specifier one. An unresolved
            // module therefore skips only this specifier, not the whole statement.
            val target = resolveImportTarget(sourcePath, match.groupValues[2]) ?: return@forEach
            val targetContext = packageContextIdFromPath(target) ?: GLOBAL_CONTEXT
            map[local] = ImportAlias(importTargetName(target, exported), target, targetContext)
          }
        }
      }
    // This pass handles `import * as NS from 'm'`, which aliases the whole module with an empty
    // target name.
    Regex("""(?m)^\s*import\s+\*\s+as\s+([A-Za-z_$][A-Za-z0-9_$]*)\s+from\s+['\"]([^'\"]+)['\"]""")
      .findAll(source)
      .forEach { match ->
        val target = resolveImportTarget(sourcePath, match.groupValues[2]) ?: return@forEach
        val targetContext = packageContextIdFromPath(target) ?: GLOBAL_CONTEXT
        map[match.groupValues[1]] = ImportAlias("", target, targetContext)
      }
    Regex("""(?m)^\s*import\s+([A-Za-z_$][A-Za-z0-9_$]*)\s*=\s*require\s*\(\s*['\"]([^'\"]+)['\"]\s*\)""")
      .findAll(source)
      .forEach { match ->
        val target = resolveImportTarget(sourcePath, match.groupValues[2]) ?: return@forEach
        val targetContext = packageContextIdFromPath(target) ?: GLOBAL_CONTEXT
        // An `import X = require('m')` binding points at the target's export= name when the target
        // has one. Otherwise it falls back to the local name X.
        val targetName = importEqualsTargetName(target) ?: match.groupValues[1]
        map[match.groupValues[1]] = ImportAlias(targetName, target, targetContext)
      }
    return map
  }

  /**
   * Returns null when the target cannot be read. Otherwise it returns group 1 of the first
   * DEFAULT_EXPORT_DECLARATION match, or failing that, of the first DEFAULT_EXPORT_REFERENCE
   * match.
   */
  private fun defaultExportTargetName(path: Path): String? {
    val source = runCatching { Files.readString(path) }.getOrNull() ?: return null
    DEFAULT_EXPORT_DECLARATION.find(source)?.groupValues?.getOrNull(1)?.let { return it }
    DEFAULT_EXPORT_REFERENCE.find(source)?.groupValues?.getOrNull(1)?.let { return it }
    return null
  }

  private fun importEqualsTargetName(path: Path): String? {
    // Returns null both for an unreadable file and for a file with no EXPORT_EQUALS match, and
    // callers treat the two cases the same way.
    val source = runCatching { Files.readString(path) }.getOrNull() ?: return null
    return EXPORT_EQUALS.find(source)?.groupValues?.getOrNull(1)
  }

  private fun importTargetName(path: Path, exportedName: String): String {
    // Only the name "default" is redirected to the target's default export name, and it stays
    // "default" when none is found. Every other name passes through unchanged.
    return if (exportedName == "default") defaultExportTargetName(path) ?: exportedName else exportedName
  }
}
