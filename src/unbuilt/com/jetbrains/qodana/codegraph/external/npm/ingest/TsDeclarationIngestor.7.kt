/*
 * Turns tree-sitter nodes for TypeScript class-like declarations into NPM external types in a
 * shared mutable universe. ingestClass upserts the type, registers it under a declaration key with
 * its required type-argument count, and queues parent references from heritage clauses by name and
 * arity rather than by id. It then walks the body, sending methods and fields to member ingestion
 * and gathering accessors into groups that are flushed once the loop ends. Declarations under a
 * public module specifier also queue namespace member aliases, grouped by context id. The four
 * collections fill up across calls on the same instance.
 */
package com.jetbrains.qodana.codegraph.external.npm.ingest

import com.jetbrains.qodana.codegraph.external.ExternalLangFamily
import com.jetbrains.qodana.codegraph.external.ExternalSymbolVisibility
import com.jetbrains.qodana.codegraph.external.ExternalTypeCore
import com.jetbrains.qodana.codegraph.external.TypeHint
import com.jetbrains.qodana.codegraph.external.TypeKind
import com.jetbrains.qodana.codegraph.external.common.MutableUniverse
import org.treesitter.TSNode

internal class TsDeclarationIngestor(
    private val universe: MutableUniverse,
) {
    /**
     * Keyed by artifact path, context id, simple name and arity; a repeated key overwrites the
     * earlier type id.
     */
    private val declarations: LinkedHashMap<DeclarationKey, Long> = LinkedHashMap()
    /**
     * Same keys as declarations, mapped to the number of type arguments a reference must supply.
     */
    private val requiredTypeArguments: LinkedHashMap<DeclarationKey, Int> = LinkedHashMap()

    /**
     * Parents are kept by source name and arity, so they are resolved to ids only after this
     * ingestion has run.
     */
    private val pendingParents: MutableList<PendingParent> = ArrayList()
    private val namespaceDeclarations: LinkedHashMap<String, MutableList<PendingNamespaceMemberAlias>> = LinkedHashMap()

    /**
     * A class without a name node returns at once, so nothing is upserted or registered for it.
     */
    private fun ingestClass(node: TSNode, ctx: IngestContext) {
        val nameNode = node.fieldOrNull("name") ?: return
        val simpleName = nodeText(nameNode, ctx.text)
        val genericArity = typeParameterCount(node)
        val typeParameterDefaults = typeParameterDefaults(node, ctx)
        val fqn = namedTypeFqn(ctx.contextId, simpleName)
        val typeId = universe.upsertType(
            ExternalTypeCore(
                id = typeIdFor(fqn, genericArity, npmProvenance(ctx)),
                langFamily = ExternalLangFamily.NPM,
                fqn = fqn,
                simpleName = simpleName,
                moduleOrAssembly = ctx.contextId,
                visibility = ExternalSymbolVisibility.PUBLIC,
                kind = TypeKind.CLASS,
                genericArity = genericArity,
                npmPackageName = ctx.npmPackageName,
                npmPackageVersion = ctx.npmPackageVersion,
                npmDeclarationPath = ctx.npmDeclarationPath,
                genericParameterNames = typeParameterDefaults.map { it.first },
                genericParameterDefaults = typeParameterDefaults.map { it.second },
            ),
            ctx.artifactKey,
        )
        registerDeclaration(ctx, node, simpleName, genericArity, typeId)
        // These names go to member ingestion so that references to the class's own type parameters
        // are handled as parameters rather than as named types.
        val typeParameters = typeParameterNames(node, ctx.text)
        ingestHeritage(node, ctx, typeId)
        // A declaration without a body keeps its type, registration and queued parents.
        val body = node.fieldOrNull("body") ?: return
        val accessorGroups = LinkedHashMap<AccessorKey, AccessorGroup>()
        for (member in body.namedChildList()) {
            when (member.type) {
                "method_definition", "method_signature", "abstract_method_signature" ->
                    ingestClassMethod(member, ctx, typeId, accessorGroups, typeParameters)

                "public_field_definition", "field_definition" ->
                    ingestClassField(member, ctx, typeId, typeParameters)
            }
        }
        // Flushing after the loop lets a getter and setter with the same key merge into one group,
        // whatever their positions in the body.
        flushAccessorGroups(accessorGroups, typeId, ctx)
    }

    private fun typeParameterCount(node: TSNode): Int {
        val typeParams = node.fieldOrNull("type_parameters") ?: return 0
        return typeParams.namedChildList().count { it.type == "type_parameter" }
    }

    private fun typeParameterNames(node: TSNode, source: ByteArray): Set<String> =
        node.fieldOrNull("type_parameters")
            ?.namedChildList()
            ?.filter { it.type == "type_parameter" }
            ?.mapNotNull { parameter -> parameter.fieldOrNull("name")?.let { nodeText(it, source) } }
            ?.toSet()
            ?: emptySet()

    /**
     * Each default is resolved with only earlier parameters in scope. For <T, U = T[]>, T is
     * already in preceding when U's default is resolved, giving [("T", null), ("U", hint)]. A
     * parameter without a name is skipped, so this list can be shorter than the arity.
     */
    private fun typeParameterDefaults(node: TSNode, ctx: IngestContext): List<Pair<String, TypeHint?>> {
        val result = ArrayList<Pair<String, TypeHint?>>()
        val preceding = LinkedHashSet<String>()
        val params = node.fieldOrNull("type_parameters")?.namedChildList()
            ?.filter { it.type == "type_parameter" }
            ?: return result
        for (parameter in params) {
            val name = parameter.fieldOrNull("name")?.let { nodeText(it, ctx.text) } ?: continue
            // The first named child of default_type is the default's type node; with no default,
            // the hint stays null.
            val defaultNode = parameter.firstChildOfType("default_type")?.namedChildList()?.firstOrNull()
            val hint = defaultNode?.let {
                resolveTypeNode(it, ctx.text, ctx.contextId, preceding, typeReferenceAliases(ctx))
            }
            result += name to hint
            preceding += name
        }
        return result
    }

    private fun registerDeclaration(
        ctx: IngestContext,
        node: TSNode,
        simpleName: String,
        genericArity: Int,
        ownerTypeId: Long,
    ) {
        DeclarationKey(ctx.artifactKey.path, ctx.contextId, simpleName, genericArity).also { key ->
            declarations[key] = ownerTypeId
            requiredTypeArguments[key] = requiredTypeArgumentCount(node)
        }
        // Namespace aliases are recorded only when both a public module specifier and a namespace
        // inside it are present.
        val moduleSpecifier = ctx.publicModuleSpecifier ?: return
        val namespace = namespaceWithinPublicModule(ctx, moduleSpecifier) ?: return
        namespaceDeclarations
            .getOrPut(ctx.contextId) { ArrayList() }
            .add(
                PendingNamespaceMemberAlias(
                    moduleSpecifier = moduleSpecifier,
                    namespace = namespace,
                    exportedName = simpleName,
                    targetExternalSymbolId = ownerTypeId,
                    sourcePath = ctx.artifactKey.path.toString(),
                ),
            )
    }

    private fun requiredTypeArgumentCount(node: TSNode): Int {
        val parameters = node.fieldOrNull("type_parameters")
            ?.namedChildList()
            ?.filter { it.type == "type_parameter" }
            ?: emptyList()
        // Parameters after the last one without a default may be omitted.
        val lastRequired = parameters.indexOfLast { parameter ->
            parameter.childList().none { it.type == "default_type" }
        }
        // For <A, B = X, C, D = Y>, the last parameter without a default is C at index 2, giving
        // 3. With every parameter defaulted, or with none declared, indexOfLast returns -1 and the
        // count is 0.
        return lastRequired + 1
    }

    /**
     * Interfaces carry parents in the type fields of extends_type_clause; classes carry them in
     * the extends value and the named entries of implements_clause.
     */
    private fun ingestHeritage(node: TSNode, ctx: IngestContext, typeId: Long) {
        val parents = ArrayList<Pair<String, Int>>()
        node.firstChildOfType("extends_type_clause")?.let { clause ->
            for (i in 0 until clause.childCount) {
                if (clause.getFieldNameForChild(i) != "type") continue
                heritageNameAndArity(clause.getChild(i), ctx.text)?.let(parents::add)
            }
        }
        node.firstChildOfType("class_heritage")?.let { heritage ->
            heritage.firstChildOfType("extends_clause")?.let { extendsClause ->
                extendsClause.fieldOrNull("value")?.let { valueNode ->
                    heritageNameAndArity(valueNode, ctx.text)?.let(parents::add)
                }
            }
            heritage.firstChildOfType("implements_clause")?.let { implementsClause ->
                implementsClause.childList()
                    .filter { it.isNamed }
                    .forEach { entry -> heritageNameAndArity(entry, ctx.text)?.let(parents::add) }
            }
        }
        for ((name, arity) in parents) {
            pendingParents += PendingParent(typeId, name, arity, ctx)
        }
    }

    /**
     * A nested_type_identifier keeps its full dotted text, such as ns.Base, with arity 0. For
     * generic_type the arity is the number of named type arguments, so Map<K, V> gives ("Map", 2).
     * A call_expression is traced through its function node, so the parent is named after the
     * callee. Any other node type yields null and the parent is dropped.
     */
    private fun heritageNameAndArity(node: TSNode, source: ByteArray): Pair<String, Int>? =
        when (node.type) {
            "identifier", "type_identifier" -> nodeText(node, source) to 0
            "nested_type_identifier" -> nodeText(node, source) to 0
            "generic_type" -> {
                val nameNode = node.fieldOrNull("name") ?: return null
                val typeArguments = node.fieldOrNull("type_arguments")
                val arity = typeArguments?.namedChildCount ?: 0
                nodeText(nameNode, source) to arity
            }
            "call_expression" -> node.fieldOrNull("function")?.let { heritageNameAndArity(it, source) }
            else -> null
        }

}
