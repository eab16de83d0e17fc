/*
 * Records ids of TypeScript declarations, methods and fields per declaration key, and resolves an
 * exported name to those ids across re-exports and `export *` forwards. Pending `export =` entries
 * are turned into public export aliases plus their namespace members, or into diagnostics when no
 * single target is found. npm package name, version and declaration path come from the nearest
 * package.json, and a per-module owner type is registered in the shared universe. Alias resolution
 * only reads the maps and pending lists, so they must be filled before it runs.
 */
package com.jetbrains.qodana.codegraph.external.npm.ingest

import com.jetbrains.qodana.codegraph.external.ExternalExportForm
import com.jetbrains.qodana.codegraph.external.ExternalLangFamily
import com.jetbrains.qodana.codegraph.external.ExternalPublicExportAlias
import com.jetbrains.qodana.codegraph.external.ExternalPublicExportAliasDiagnostic
import com.jetbrains.qodana.codegraph.external.ExternalPublicExportAliasDiagnosticReason
import com.jetbrains.qodana.codegraph.external.ExternalSymbolVisibility
import com.jetbrains.qodana.codegraph.external.ExternalTypeCore
import com.jetbrains.qodana.codegraph.external.TypeKind
import com.jetbrains.qodana.codegraph.external.common.ArtifactKey
import com.jetbrains.qodana.codegraph.external.common.JsonSupport
import com.jetbrains.qodana.codegraph.external.common.MutableUniverse
import com.jetbrains.qodana.codegraph.external.common.npmPackageDirectory
import java.nio.file.Files
import java.nio.file.Path

class TsDeclarationIngestor(
  private val universe: MutableUniverse,
) {
  /**
   * Insertion-ordered, so scans over the entries see declarations in the order they were recorded.
   */
  private val declarations: LinkedHashMap<DeclarationKey, Long> = linkedMapOf()
  private val methodsByDeclaration: LinkedHashMap<DeclarationKey, MutableSet<Long>> = linkedMapOf()
  private val fieldsByDeclaration: LinkedHashMap<DeclarationKey, MutableSet<Long>> = linkedMapOf()
  /**
   * Number of type parameters without defaults; a missing entry means every parameter is required.
   */
  private val requiredTypeArguments: LinkedHashMap<DeclarationKey, Int> = linkedMapOf()
  private val pendingExportEquals: MutableList<PendingExportEquals> = mutableListOf()
  private val pendingPublicExportAliases: MutableList<PendingPublicExportAlias> = mutableListOf()
  private val pendingNamespaceMemberAliases: MutableList<PendingNamespaceMemberAlias> = mutableListOf()
  /**
   * Keyed by "contextId:localName", the same form built when nested members are gathered for an
   * `export =` target.
   */
  private val namespaceDeclarations: LinkedHashMap<String, MutableList<PendingNamespaceMemberAlias>> = linkedMapOf()

  // Collects ids declared under `name` in `path`, following re-exports and `export *` forwards;
  // `visited` guards against cycles between modules.
  private fun declarationTargets(
    path: Path,
    name: String,
    visited: Set<Pair<Path, String>> = emptySet(),
  ): List<Long> {
    val key = path to name
    if (key in visited) return emptyList()
    // A `default` lookup goes to the name that the default export points at, and stays literal
    // `default` when none is known.
    val targetName = if (name == "default") defaultExportTargetName(path) ?: name else name
    val direct = declarations.entries.asSequence()
      .filter { (entry, _) -> entry.path == path && entry.name == targetName }
      .map { (_, id) -> id }
    val methods = methodsByDeclaration.entries.asSequence()
      .filter { (entry, _) -> entry.path == path && entry.name == targetName }
      .flatMap { (_, ids) -> ids.asSequence() }
    val fields = fieldsByDeclaration.entries.asSequence()
      .filter { (entry, _) -> entry.path == path && entry.name == targetName }
      .flatMap { (_, ids) -> ids.asSequence() }
    // Matches on the requested `name`, not the default-resolved one, because alias entries store
    // the exported name.
    val forwarded = pendingPublicExportAliases.asSequence()
      .filter { it.context.artifactKey.path == path && it.exportedName == name }
      .flatMap { declarationTargets(it.targetPath, it.localName, visited + key).asSequence() }
    val starForwarded = if (name == "default") {
      emptySequence()
    } else {
      // An unreadable file yields empty source, so it adds no star forwards. `default` is excluded
      // above because `export *` does not re-export a default.
      runCatching { Files.readString(path) }
        .getOrDefault("")
        .let { source ->
          STAR_EXPORT.findAll(source)
            .mapNotNull { match -> resolveImportTarget(path, match.groupValues[1]) }
            .flatMap { declarationTargets(it, name, visited + key).asSequence() }
        }
    }
    // `distinct` removes an id reached through more than one route; the first occurrence keeps its
    // place in the order direct, methods, fields, forwarded, star.
    return (direct + methods + fields + forwarded + starForwarded).distinct().toList()
  }

  private fun resolvePublicExportAliases() {
    pendingExportEquals.forEach { pending ->
      val moduleSpecifier = pending.context.publicModuleSpecifier ?: return@forEach
      val exportedName = "export="
      // Only arity-0 method keys are looked up, and only methods owned by the context's owner type
      // count.
      val candidates = methodsByDeclaration[DeclarationKey(pending.context.artifactKey.path, pending.context.contextId, pending.localName, 0)]
        ?.filter { universe.methodsById[it]?.first?.ownerTypeId == pending.context.ownerTypeId }
        .orEmpty()
      // Exactly one candidate is needed: none gives UNRESOLVED_EXPORT_EQUALS, two or more gives
      // AMBIGUOUS_EXPORT_EQUALS, and the entry is skipped.
      val targetId = candidates.singleOrNull() ?: run {
        universe.addPublicExportAliasDiagnostic(
          ExternalPublicExportAliasDiagnostic(
            moduleSpecifier = moduleSpecifier,
            exportedName = exportedName,
            sourcePath = pending.context.artifactKey.path.toString(),
            localName = pending.localName,
            exportForm = ExternalExportForm.EXPORT_EQUALS,
            reason = if (candidates.isEmpty()) {
              ExternalPublicExportAliasDiagnosticReason.UNRESOLVED_EXPORT_EQUALS
            } else {
              ExternalPublicExportAliasDiagnosticReason.AMBIGUOUS_EXPORT_EQUALS
            },
          )
        )
        return@forEach
      }
      recordPublicExportAlias(
        ExternalPublicExportAlias(
          moduleSpecifier = moduleSpecifier,
          exportedName = exportedName,
          targetExternalSymbolId = targetId,
          sourcePath = pending.context.artifactKey.path.toString(),
          localName = pending.localName,
          exportForm = ExternalExportForm.EXPORT_EQUALS,
          npmPackageName = pending.context.npmPackageName,
          npmPackageVersion = pending.context.npmPackageVersion,
          npmDeclarationPath = pending.context.npmDeclarationPath,
        )
      )
      // Gathers namespace members from both the global pending list and this context's namespace
      // bucket, keeps those under this specifier whose namespace is the `export =` local name, and
      // drops equal entries found in both.
      val nestedMembers = (pendingNamespaceMemberAliases + namespaceDeclarations["${pending.context.contextId}:${pending.localName}"].orEmpty())
        .filter { it.moduleSpecifier == moduleSpecifier && it.namespace == pending.localName }
        .distinct()
      // The npm package fields come from the `export =` context, not from the nested entry.
      nestedMembers.forEach { nested ->
        recordPublicExportAlias(
          ExternalPublicExportAlias(
            moduleSpecifier = nested.moduleSpecifier,
            exportedName = nested.exportedName,
            targetExternalSymbolId = nested.targetExternalSymbolId,
            sourcePath = nested.sourcePath,
            namespace = nested.namespace,
            exportForm = ExternalExportForm.NAMESPACE_MEMBER,
            npmPackageName = pending.context.npmPackageName,
            npmPackageVersion = pending.context.npmPackageVersion,
            npmDeclarationPath = pending.context.npmDeclarationPath,
          )
        )
      }
    }
  }

  // Finds the single declaration whose optional (defaulted) type parameters let it accept
  // the requested number of type arguments.
  private fun declarationWithDefaultedTypeArguments(requested: DeclarationKey): Long? =
    declarations.entries.singleOrNull { (stored, _) ->
      stored.path == requested.path &&
        stored.name == requested.name &&
        requested.genericArity <= stored.genericArity &&
        requested.genericArity >= (requiredTypeArguments[stored] ?: stored.genericArity)
    }?.value

  /**
   * Gives the same id that moduleOwnerType registers, without upserting the type.
   */
  private fun callableMixinOwnerId(key: DeclarationKey): Long =
    moduleOwnerTypeId(key.contextId, npmPackageProvenance(key.path))

  private fun npmPackageProvenance(path: Path): NpmPackageProvenance? {
    // The path is made absolute and normalized so that relativizing against the package root
    // works.
    val absolutePath = path.toAbsolutePath().normalize()
    val root = npmPackageDirectory(absolutePath) ?: return null
    val packageJson = root.resolve("package.json")
    // A missing or unparsable package.json, or a blank name or version below, gives no provenance.
    val node = runCatching { JsonSupport.mapper.readTree(packageJson.toFile()) }.getOrNull() ?: return null
    val name = node.get("name")?.asText()?.takeIf(String::isNotBlank) ?: return null
    val version = node.get("version")?.asText()?.takeIf(String::isNotBlank) ?: return null
    // Path inside the package, joined with "/" on any OS; the package root itself gives an empty
    // string and so null.
    val declarationPath = root.relativize(absolutePath).joinToString("/") { it.toString() }
      .takeIf(String::isNotEmpty)
      ?: return null
    return NpmPackageProvenance(
      name = name,
      version = version,
      declarationPath = declarationPath,
    )
  }

  private fun packageContextIdFromPath(path: Path): String? {
    val absolute = path.toAbsolutePath().normalize()
    val segments = absolute.map { it.toString() }
    // lastIndexOf picks the innermost package. For example,
    // /a/node_modules/x/node_modules/@types/node/index.d.ts gives segments "@types" and "node", so
    // "@types/node", which normalizes to "node".
    val nm = segments.lastIndexOf("node_modules")
    if (nm >= 0 && nm + 1 < segments.size) {
      val packageSegment = segments[nm + 1]
      // A scoped name takes the next segment only when one exists; a bare "@scope" segment is used
      // as is.
      val packageName = if (packageSegment.startsWith("@") && nm + 2 < segments.size) {
        "$packageSegment/${segments[nm + 2]}"
      } else {
        packageSegment
      }
      return normalizeModuleName(packageName)
    }
    return null
  }

  private fun normalizeModuleName(raw: String): String =
    if (raw.startsWith("@types/")) {
      // This follows the DefinitelyTyped naming: `@types/scope__name` becomes `@scope/name`, and
      // `@types/node` becomes `node`.
      raw.removePrefix("@types/").let { if ("__" in it) "@" + it.replace("__", "/") else it }
    } else {
      // Names outside `@types/` are returned unchanged.
      raw
    }

  private fun moduleOwnerType(
    contextId: String,
    artifactKey: ArtifactKey,
    packageProvenance: NpmPackageProvenance?,
  ): Long {
    // The fully qualified name and the id are derived from the same module-root string for the
    // context.
    val fqn = "npm:module-root:$contextId"
    // The id also takes the package provenance, which may be null.
    val id = moduleOwnerTypeId(contextId, packageProvenance)
    // Returns the value produced by upsertType for this core type and artifact.
    return universe.upsertType(
      ExternalTypeCore(
        id = id,
        langFamily = ExternalLangFamily.NPM,
        fqn = fqn,
        simpleName = contextId,
        genericArity = 0,
        moduleOrAssembly = contextId,
        visibility = ExternalSymbolVisibility.PUBLIC,
        kind = TypeKind.OBJECT,
        npmPackageName = packageProvenance?.name,
        npmPackageVersion = packageProvenance?.version,
        npmDeclarationPath = packageProvenance?.declarationPath,
      ),
      artifactKey,
    )
  }

  /**
   * Provenance defaults to null, so callers without package info still get an id.
   */
  private fun moduleOwnerTypeId(contextId: String, packageProvenance: NpmPackageProvenance? = null): Long =
    typeIdFor(
      "npm:module-root:$contextId",
      genericArity = 0,
      provenance = packageProvenance,
    )

}
