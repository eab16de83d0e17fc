/*
 * Walks tree-sitter nodes of TypeScript declaration files, sends each node kind to its ingest
 * step, and turns export statements into public export aliases in the shared universe. dispatch
 * recurses through statement blocks, ambient declarations and export statements. ingestExport
 * either queues export work in pending lists or looks up ids of declarations that were just
 * ingested, keyed by DeclarationKey. Every alias passes through recordPublicExport, which filters
 * by the context's public module and root names. Top-level aliases are written directly and
 * namespace members are deferred.
 */
package com.jetbrains.qodana.codegraph.external.npm.ingest

import com.jetbrains.qodana.codegraph.external.ExternalExportForm
import com.jetbrains.qodana.codegraph.external.ExternalPublicExportAlias
import com.jetbrains.qodana.codegraph.external.ExternalPublicExportAliasDiagnostic
import com.jetbrains.qodana.codegraph.external.ExternalPublicExportAliasDiagnosticReason
import com.jetbrains.qodana.codegraph.external.common.MutableUniverse
import org.treesitter.TSNode

/**
 * One instance keeps its maps and queues across calls, so exports seen later can resolve
 * declarations ingested earlier under the same path and context.
 */
internal class TsDeclarationIngestor(
    private val universe: MutableUniverse,
) {
    /**
     * Keys hold path, context id, name and type parameter count, so `Box` and `Box<T>` in one
     * context map to different type ids.
     */
    private val declarations = LinkedHashMap<DeclarationKey, Long>()
    /**
     * Overloaded functions share one key with count 0 and collect several ids in one set; fields
     * likewise use count 0.
     */
    private val methodsByDeclaration = LinkedHashMap<DeclarationKey, MutableSet<Long>>()
    private val fieldsByDeclaration = LinkedHashMap<DeclarationKey, MutableSet<Long>>()
    /**
     * These queues receive work that ingestExport and recordPublicExport defer instead of
     * resolving against declarations at once.
     */
    private val pendingExportEquals = mutableListOf<PendingExportEquals>()
    private val pendingPublicExportAliases = mutableListOf<PendingPublicExportAlias>()
    private val pendingStarExports = mutableListOf<PendingStarExport>()
    private val pendingNamespaceMemberAliases = mutableListOf<PendingNamespaceMemberAlias>()

    /**
     * Node kinds not listed are ignored; function declarations and signatures get the context's
     * current owner type.
     */
    private fun dispatch(node: TSNode, ctx: IngestContext) {
        when (node.type) {
            "internal_module", "module" -> ingestModuleOrNamespace(node, ctx)
            "interface_declaration" -> ingestInterface(node, ctx)
            "class_declaration", "abstract_class_declaration" -> ingestClass(node, ctx)
            "type_alias_declaration" -> ingestTypeAlias(node, ctx)
            "function_declaration", "function_signature" -> ingestPlainMethod(node, ctx, ctx.ownerTypeId, true)
            "variable_declaration", "lexical_declaration" -> ingestTopLevelVariables(node, ctx)
            "statement_block" -> namedChildList(node).forEach { dispatch(it, ctx) }
            "ambient_declaration" -> dispatchAmbient(node, ctx)
            "export_statement" -> ingestExport(node, ctx)
            else -> Unit
        }
    }

    /**
     * The patterns are tried in a fixed order on the whole trimmed text, and the first one that
     * matches handles the statement and returns.
     */
    private fun ingestExport(node: TSNode, ctx: IngestContext) {
        val rawText = nodeText(node, ctx.text).trim()
        EXPORT_EQUALS.matchEntire(rawText)?.groupValues?.getOrNull(1)?.let { target ->
            pendingExportEquals += PendingExportEquals(ctx, target)
            return
        }
        STAR_EXPORT.matchEntire(rawText)?.let { match ->
            resolveImportTarget(ctx.artifactKey.path, match.groupValues[1])
                ?.let { pendingStarExports += PendingStarExport(ctx, it) }
            return
        }
        EXPORT_CLAUSE.matchEntire(rawText)?.let { match ->
            val sourceSpecifier = match.groupValues[2].takeIf { it.isNotBlank() }
            // Without a `from` clause, the names refer to the current file. A `from` that does not
            // resolve skips the statement, like a star export.
            val target = if (sourceSpecifier == null) ctx.artifactKey.path else resolveImportTarget(ctx.artifactKey.path, sourceSpecifier) ?: return
            // Each comma-separated part may rename, for example `type Foo as Bar` gives local Foo
            // and exported Bar, while `Baz` gives Baz for both.
            match.groupValues[1].split(',').forEach { part ->
                val names = part.trim().removePrefix("type ").split(Regex("\\s+as\\s+"), limit = 2)
                val local = names.firstOrNull()?.trim().orEmpty()
                val exported = names.getOrElse(1) { local }.trim()
                // Parts that are not plain identifiers, such as the empty part left by a trailing
                // comma, are skipped.
                if (local.matches(Regex("[A-Za-z_$][A-Za-z0-9_$]*")) && exported.matches(Regex("[A-Za-z_$][A-Za-z0-9_$]*"))) {
                    pendingPublicExportAliases += PendingPublicExportAlias(
                        ctx,
                        exported,
                        local,
                        target,
                        ExternalExportForm.NAMED,
                    )
                }
            }
            return
        }
        // A default export of an existing name is recorded against the current file under the
        // exported name "default".
        DEFAULT_EXPORT_REFERENCE.matchEntire(rawText)?.groupValues?.getOrNull(1)?.let { localName ->
            pendingPublicExportAliases += PendingPublicExportAlias(
                ctx,
                "default",
                localName,
                ctx.artifactKey.path,
                ExternalExportForm.DEFAULT,
            )
            return
        }
        val declaration = node.fieldOrNull("declaration") ?: return
        // The declaration is ingested before the lookups below, so the maps already hold its ids.
        dispatch(declaration, ctx)
        val exportedDeclaration = exportedDeclarationNode(declaration) ?: return
        // A variable is exported only when exactly one field id sits under its key; names with
        // none or several are skipped.
        if (exportedDeclaration.type == "lexical_declaration" || exportedDeclaration.type == "variable_declaration") {
            topLevelVariableNames(exportedDeclaration, ctx).forEach { name ->
                val fieldIds = fieldsByDeclaration[DeclarationKey(ctx.artifactKey.path, ctx.contextId, name, 0)]
                if (fieldIds?.singleOrNull() != null) {
                    val fieldId = fieldIds.single()
                    recordPublicDeclarationExport(ctx, name, fieldId, ExternalExportForm.NAMED)
                }
            }
            return
        }
        val targets = exportedDeclarationTargets(exportedDeclaration, ctx)
        if (targets.isEmpty()) return
        exportedDeclaration.fieldOrNull("name")?.let { identifier ->
            val localName = nodeText(identifier, ctx.text)
            // The form comes from the raw text, and recordPublicDeclarationExport replaces the
            // name with "default" for DEFAULT.
            val form = if (rawText.startsWith("export default")) ExternalExportForm.DEFAULT else ExternalExportForm.NAMED
            targets.forEach { targetId ->
                recordPublicDeclarationExport(ctx, localName, targetId, form)
            }
        }
    }

    /**
     * Inside an ambient declaration the real declaration is the first child that is neither the
     * declare keyword nor a semicolon.
     */
    private fun exportedDeclarationNode(declaration: TSNode): TSNode? =
        if (declaration.type == "ambient_declaration") {
            childList(declaration).firstOrNull { candidate -> candidate.type != "declare" && candidate.type != ";" }
        } else {
            declaration
        }

    /**
     * Types are looked up with their own type parameter count, so `class Box<T>` uses count 1.
     * Functions return every overload id, and each one is exported.
     */
    private fun exportedDeclarationTargets(declaration: TSNode, ctx: IngestContext): List<Long> {
        val identifier = declaration.fieldOrNull("name") ?: return emptyList()
        val localName = nodeText(identifier, ctx.text)
        return when (declaration.type) {
            "class_declaration", "abstract_class_declaration",
            "interface_declaration", "type_alias_declaration",
            -> listOfNotNull(
                declarations[DeclarationKey(ctx.artifactKey.path, ctx.contextId, localName, typeParameterCount(declaration))],
            )
            "function_signature", "function_declaration" ->
                methodsByDeclaration[DeclarationKey(ctx.artifactKey.path, ctx.contextId, localName, 0)].orEmpty().toList()
            else -> emptyList()
        }
    }

    private fun recordPublicDeclarationExport(
        ctx: IngestContext,
        exportedName: String,
        targetId: Long,
        form: ExternalExportForm,
    ) {
        val name = if (form == ExternalExportForm.DEFAULT) "default" else exportedName
        recordPublicExport(ctx, name, targetId, form)
    }

    private fun recordPublicExport(
        ctx: IngestContext,
        exportedName: String,
        targetId: Long,
        form: ExternalExportForm,
    ) {
        // Nothing is recorded outside a public module; when root names are given, any other name
        // is dropped, and null roots allow every name.
        val moduleSpecifier = ctx.publicModuleSpecifier ?: return
        ctx.publicExportNames?.let { roots ->
            if (exportedName !in roots) return
        }
        val namespace = namespaceWithinPublicModule(ctx, moduleSpecifier)
        // A namespace member exported as default is neither recorded nor queued.
        if (namespace == null) {
            recordPublicExportAlias(
                ExternalPublicExportAlias(
                    moduleSpecifier = moduleSpecifier,
                    exportedName = exportedName,
                    targetExternalSymbolId = targetId,
                    sourcePath = ctx.artifactKey.path.toString(),
                    namespace = null,
                    exportForm = form,
                    npmPackageName = ctx.npmPackageName,
                    npmPackageVersion = ctx.npmPackageVersion,
                    npmDeclarationPath = ctx.npmDeclarationPath,
                ),
            )
        } else if (form == ExternalExportForm.NAMED) {
            pendingNamespaceMemberAliases += PendingNamespaceMemberAlias(
                moduleSpecifier,
                namespace,
                exportedName,
                targetId,
                ctx.artifactKey.path.toString(),
            )
        }
    }

    /**
     * After each addition the whole alias list is regrouped by module, name and form. A group is
     * ambiguous only when its targets differ and they come from more than one file, so two
     * overloads in one file raise no diagnostic. Every alias in an ambiguous group gets one.
     */
    private fun recordPublicExportAlias(alias: ExternalPublicExportAlias) {
        universe.addPublicExportAlias(alias)
        // A public name is ambiguous when it points to different targets declared in different files.
        val collisions = universe.publicExportAliases()
            .groupBy { Triple(it.moduleSpecifier, it.exportedName, it.exportForm) }
            .filterValues { declarations ->
                declarations.map { it.targetExternalSymbolId }.distinct().size > 1 &&
                    declarations.map { it.sourcePath }.distinct().size > 1
            }
        collisions.values.flatten().forEach { duplicate ->
            universe.addPublicExportAliasDiagnostic(
                ExternalPublicExportAliasDiagnostic(
                    moduleSpecifier = duplicate.moduleSpecifier,
                    exportedName = duplicate.exportedName,
                    sourcePath = duplicate.sourcePath,
                    targetExternalSymbolId = duplicate.targetExternalSymbolId,
                    namespace = duplicate.namespace,
                    exportForm = duplicate.exportForm,
                    reason = ExternalPublicExportAliasDiagnosticReason.AMBIGUOUS_PUBLIC_EXPORT,
                ),
            )
        }
    }

    /**
     * For module "pkg", context "pkg:NS" gives "NS". The result is null when the context equals
     * the module, lacks the "pkg:" prefix, or leaves a blank remainder such as "pkg:".
     */
    private fun namespaceWithinPublicModule(ctx: IngestContext, moduleSpecifier: String): String? {
        if (ctx.contextId == moduleSpecifier) return null
        val prefix = "$moduleSpecifier:"
        val namespace = ctx.contextId.removePrefix(prefix)
        return namespace.takeIf { ctx.contextId.startsWith(prefix) && it.isNotBlank() }
    }

    /**
     * A global block drops the package, public-module, type-parameter and member scopes, so its
     * declarations are not recorded as public exports.
     */
    private fun dispatchAmbient(node: TSNode, ctx: IngestContext) {
        val children = childList(node)
        // `declare global { ... }` is ingested in the global context.
        if (children.any { it.type == "global" }) {
            // A global declaration without a block is ignored.
            val blk = children.firstOrNull { it.type == "statement_block" } ?: return
            val globalCtx = ctx.copy(
                contextId = GLOBAL_CONTEXT,
                ownerTypeId = moduleOwnerType(GLOBAL_CONTEXT, ctx.artifactKey, packageProvenance = null),
                packageProvenance = null,
                publicModuleSpecifier = null,
                publicExportNames = null,
                localTypeParameterIds = emptyMap(),
                memberScope = null,
            )
            dispatch(blk, globalCtx)
            return
        }
        // Other ambient declarations are dispatched in the current context, skipping only the
        // declare keyword.
        children.filter { it.type != "declare" }.forEach { dispatch(it, ctx) }
    }
}
