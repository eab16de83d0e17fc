/*
 * Turns tree-sitter nodes from TypeScript declaration files into NPM types and call signatures
 * held in a MutableUniverse. A module or namespace gets a new context id and an owner type from
 * that id. Its body is then dispatched with a copied IngestContext, so nested declarations take
 * that id as their fqn prefix and module. Interfaces and type aliases are upserted as public
 * INTERFACE types and registered, and then their members or function-type shape are lowered to
 * methods on the id returned by the upsert.
 */
package com.jetbrains.qodana.codegraph.external.npm.ingest

import com.jetbrains.qodana.codegraph.external.ExternalCallableKind
import com.jetbrains.qodana.codegraph.external.ExternalLangFamily
import com.jetbrains.qodana.codegraph.external.ExternalSymbolVisibility
import com.jetbrains.qodana.codegraph.external.ExternalTypeCore
import com.jetbrains.qodana.codegraph.external.TypeHint
import com.jetbrains.qodana.codegraph.external.TypeKind
import com.jetbrains.qodana.codegraph.external.common.MutableUniverse
import org.treesitter.TSNode

/**
 * Each type upsert made here goes into universe.
 */
class TsDeclarationIngestor(private val universe: MutableUniverse) {

  /**
   * Handles both string-named modules (`declare module "x"`) and identifier namespaces (`namespace
   * A.B`), and scopes the body under a derived context id.
   */
  private fun ingestModuleOrNamespace(
    node: TSNode,
    ctx: IngestContext,
  ) {
    val nameNode = node.fieldOrNull("name") ?: return
    // A quoted name marks an ambient or relative module declaration, while an identifier or dotted
    // name marks a namespace.
    val stringModule = nameNode.type == "string"
    val rawName =
      if (stringModule) stringLiteralText(nameNode, ctx.text) else nameNode.nodeText(ctx.text)
    val moduleName = normalizeModuleName(rawName.trim())
    // A blank name after normalization leaves the declaration and its body unrecorded.
    if (moduleName.isEmpty()) return
    val body = node.fieldOrNull("body") ?: return
    // A bare specifier such as "lodash" names a package in its own right, so its context id is the
    // specifier itself rather than one nested in the current file.
    val bareAmbientModule = stringModule && !moduleName.isRelativeModuleName()
    val contextId =
      when {
        bareAmbientModule -> moduleName
        stringModule -> "${ctx.contextId}:$moduleName"
        else -> namespaceContextId(ctx.contextId, moduleName)
      }
    // Bare ambient modules drop the enclosing package provenance, so the child context gets null
    // npm package name, version and declaration path.
    val provenance = if (bareAmbientModule) null else ctx.npmProvenance()
    val ownerTypeId =
      moduleOwnerType(
        contextId = contextId,
        artifactKey = ctx.artifactKey,
        packageProvenance = provenance,
      )
    // Only the copied context changes for the body, and the caller's ctx stays as it was.
    dispatch(
      body,
      ctx.copy(
        contextId = contextId,
        ownerTypeId = ownerTypeId,
        npmPackageName = provenance?.name,
        npmPackageVersion = provenance?.version,
        npmDeclarationPath = provenance?.declarationPath,
        publicModuleSpecifier = if (bareAmbientModule) moduleName else ctx.publicModuleSpecifier,
      ),
    )
  }

  /**
   * Nested namespace segments become colon-separated context parts, e.g. parent "m" with "A..B"
   * splits to A, empty, B, and after the blank filter gives "m:A:B".
   */
  private fun namespaceContextId(parentContextId: String, namespaceName: String): String =
    (listOf(parentContextId) + namespaceName.split('.').filter { it.isNotBlank() }).joinToString(":")

  private fun String.isRelativeModuleName(): Boolean =
    this == "." || this == ".." || startsWith("./") || startsWith("../")

  /**
   * Uses the string_fragment child when present, and otherwise strips surrounding single or double
   * quotes from the raw node text.
   */
  private fun stringLiteralText(node: TSNode, source: ByteArray): String =
    node.namedChildList().firstOrNull { it.type == "string_fragment" }?.nodeText(source) ?: node.nodeText(source).trim('"', '\'')

  // -- interfaces ---------------------------------------------------------------

  private fun ingestInterface(
    node: TSNode,
    ctx: IngestContext,
  ) {
    // An interface without a name field is skipped entirely.
    val nameNode = node.fieldOrNull("name") ?: return
    val simpleName = nameNode.nodeText(ctx.text)
    val genericArity = typeParameterCount(node)
    val typeParameterDefaults = typeParameterDefaults(node, ctx)
    val fqn = namedTypeFqn(ctx.contextId, simpleName)
    val typeId = typeIdFor(fqn, genericArity, ctx.npmProvenance())
    // The id that upsertType returns, not typeId, owns the registration, the heritage and every
    // member below.
    val ownerTypeId =
      universe.upsertType(
        ExternalTypeCore(
          id = typeId,
          langFamily = ExternalLangFamily.NPM,
          fqn = fqn,
          simpleName = simpleName,
          genericArity = genericArity,
          moduleOrAssembly = ctx.contextId,
          visibility = ExternalSymbolVisibility.PUBLIC,
          kind = TypeKind.INTERFACE,
          npmPackageName = ctx.npmPackageName,
          npmPackageVersion = ctx.npmPackageVersion,
          npmDeclarationPath = ctx.npmDeclarationPath,
          typeParameterNames = typeParameterDefaults.map { it.first },
          typeParameterDefaults = typeParameterDefaults.map { it.second },
        ),
        ctx.artifactKey,
      )
    registerDeclaration(ctx, node, simpleName, genericArity, ownerTypeId)

    // Member signatures get the interface's type parameter names so that references such as T
    // resolve as parameters and not as named types.
    val tpNames = typeParameterNames(node, ctx.text)
    // Record the interface's `extends` clauses.
    ingestHeritage(node, ctx, ownerTypeId)

    // Without a body, the interface keeps only its type entry and heritage.
    val body = node.fieldOrNull("body") ?: return
    for (member in body.namedChildList()) {
      // Member node types not listed here add nothing.
      when (member.type) {
        "call_signature" -> ingestCallSignature(member, ctx, ownerTypeId, tpNames)
        "method_signature", "abstract_method_signature" -> ingestPlainMethod(member, ctx, ownerTypeId, false, tpNames)
        "property_signature" -> ingestInterfaceProperty(member, ctx, ownerTypeId, tpNames)
      }
    }
  }

  // -- type aliases --------------------------------------------------------------

  /**
   * A type alias (`type T<…> = …`). The alias itself is always registered as a type. A
   * function-type right-hand side (`(a) => R`, possibly parenthesized) is additionally lowered to a
   * call operator; any other right-hand side records its alternatives on the type.
   */
  private fun ingestTypeAlias(
    node: TSNode,
    ctx: IngestContext,
  ) {
    val nameNode = node.fieldOrNull("name") ?: return
    val simpleName = nameNode.nodeText(ctx.text)
    val genericArity = typeParameterCount(node)
    val fqn = namedTypeFqn(ctx.contextId, simpleName)
    // Falls back to the last named child when the grammar gives no value field.
    val rhs = node.fieldOrNull("value") ?: node.namedChildList().lastOrNull()
    val tpNames = typeParameterNames(node, ctx.text)
    val typeParameterDefaults = typeParameterDefaults(node, ctx)

    // The alias's top-level function-type shape, if any.
    val callableRhs = rhs?.unwrapParenthesizedType()
    // A function-type right-hand side records no alternatives. `type U = A | B` yields hints for A
    // and B, while `type F = ((x: number) => void)` unwraps to function_type and yields none.
    val alternatives =
      if (rhs == null || callableRhs?.type == "function_type") {
        emptyList()
      } else {
        collectAliasAlternatives(rhs, ctx, tpNames)
      }

    // Register the alias itself as a public interface type.
    val typeId = typeIdFor(fqn, genericArity, ctx.npmProvenance())
    val ownerTypeId =
      universe.upsertType(
        ExternalTypeCore(
          id = typeId,
          langFamily = ExternalLangFamily.NPM,
          fqn = fqn,
          simpleName = simpleName,
          genericArity = genericArity,
          moduleOrAssembly = ctx.contextId,
          visibility = ExternalSymbolVisibility.PUBLIC,
          kind = TypeKind.INTERFACE,
          npmPackageName = ctx.npmPackageName,
          npmPackageVersion = ctx.npmPackageVersion,
          npmDeclarationPath = ctx.npmDeclarationPath,
          typeParameterNames = typeParameterDefaults.map { it.first },
          alternatives = alternatives,
          typeParameterDefaults = typeParameterDefaults.map { it.second },
        ),
        ctx.artifactKey,
      )
    registerDeclaration(ctx, node, simpleName, genericArity, ownerTypeId)

    // callableRhs is null only when no right-hand side was found. Non-function shapes need nothing
    // more after the upsert.
    if (callableRhs == null) return
    if (callableRhs.type == "function_type") {
      ingestFunctionTypeAlias(callableRhs, ctx, ownerTypeId, tpNames)
    }
  }

  /**
   * Peels nested parentheses, and stops early on a parenthesized node that does not have exactly
   * one named child.
   */
  private fun TSNode.unwrapParenthesizedType(): TSNode {
    var current = this
    while (current.type == "parenthesized_type") {
      current = current.namedChildList().singleOrNull() ?: break
    }
    return current
  }

  private fun ingestFunctionTypeAlias(
    rhs: TSNode,
    ctx: IngestContext,
    ownerTypeId: Long,
    tpNames: Set<String>,
  ) {
    // Adds the function type's own generics to the alias's, e.g. `type F<T> = <U>(x: T) => U`
    // resolves both T and U as parameters.
    val aliasTpNames = tpNames + typeParameterNames(rhs, ctx.text)
    val parsedParams = parseParameters(rhs, ctx, aliasTpNames)
    val returnAnnotation = returnTypeAnnotation(rhs)
    val returnType = resolveReturnType(returnAnnotation, ctx, aliasTpNames)
    val descriptor = parsedParams.declarationDescriptor(returnAnnotation, ctx)
    // The call operator's id is keyed by the owner type and the descriptor built from the declared
    // parameters and return annotation.
    val methodId = idFor("EXT-CALL|NPM|$ownerTypeId|alias:$descriptor")
    ctx.addMethod(
      methodId = methodId,
      ownerTypeId = ownerTypeId,
      name = "<call>",
      isStatic = false,
      visibility = ExternalSymbolVisibility.PUBLIC,
      params = parsedParams,
      returnType = returnType,
      genericArity = typeParameterCount(rhs),
      kind = ExternalCallableKind.CALL_SIGNATURE,
      startByte = rhs.startByte,
    )
  }

  /**
   * Collects every alternative of a (possibly unioned, possibly parenthesized) alias right-hand side,
   * in declaration order, as resolved type hints. Alternatives that don't resolve to a hint drop out.
   */
  private fun collectAliasAlternatives(rhs: TSNode, ctx: IngestContext, tpNames: Set<String>): List<TypeHint> =
    when (rhs.type) {
      "union_type", "parenthesized_type" ->
        rhs.namedChildList().flatMap { collectAliasAlternatives(it, ctx, tpNames) }
      else ->
        listOfNotNull(
          resolveTypeNode(
            rhs,
            ctx.text,
            ctx.contextId,
            tpNames,
            ctx.typeReferenceAliases(),
          ),
        )
    }

  /**
   * Collects referenced type names with their type-argument counts, descending through unions,
   * intersections, arrays and parentheses but not into generic arguments. `Foo<A, B> | Bar[]`
   * gives ("Foo", 2) and ("Bar", 0).
   */
  private fun collectAliasAlternativeParents(rhs: TSNode, source: ByteArray): List<Pair<String, Int>> =
    when (rhs.type) {
      "type_identifier", "nested_type_identifier", "identifier" -> listOf(rhs.nodeText(source) to 0)
      "generic_type" -> {
        // A generic type without a name field contributes nothing, and missing type_arguments
        // count as arity 0.
        val name = rhs.fieldOrNull("name")?.nodeText(source)
        val arity = rhs.fieldOrNull("type_arguments")?.namedChildCount ?: 0
        if (name != null) listOf(name to arity) else emptyList()
      }
      "union_type", "intersection_type", "array_type", "parenthesized_type" ->
        rhs.namedChildList().flatMap { collectAliasAlternativeParents(it, source) }
      else -> emptyList()
    }

}
