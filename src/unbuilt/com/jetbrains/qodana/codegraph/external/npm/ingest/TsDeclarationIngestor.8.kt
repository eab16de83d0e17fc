/*
 * Turns tree-sitter nodes for TypeScript members into entries of a shared MutableUniverse:
 * properties with a getter only, methods, and `<call>` signatures. Inline object and function
 * types in a property annotation become synthetic interface types, whose own members are ingested
 * against the new type, so nesting recurses through ingestInterfaceProperty. Each plain method may
 * also create a synthetic mixin type from its returned object, holding that object's methods.
 * Every id is built from a composite string of owner id, name and signature descriptor. Static
 * methods of the context's owner type are also recorded by declaration.
 */
package com.jetbrains.qodana.codegraph.external.npm.ingest

import com.jetbrains.qodana.codegraph.external.ExternalCallableKind
import com.jetbrains.qodana.codegraph.external.ExternalLangFamily
import com.jetbrains.qodana.codegraph.external.ExternalPropertyAccessors
import com.jetbrains.qodana.codegraph.external.ExternalPropertyCore
import com.jetbrains.qodana.codegraph.external.ExternalPropertyTypeSig
import com.jetbrains.qodana.codegraph.external.ExternalSymbolVisibility
import com.jetbrains.qodana.codegraph.external.ExternalTypeCore
import com.jetbrains.qodana.codegraph.external.TypeHint
import com.jetbrains.qodana.codegraph.external.TypeKind
import com.jetbrains.qodana.codegraph.external.common.MutableUniverse
import org.treesitter.TSNode

/**
 * Ingests TypeScript declarations into the external universe.
 */
internal class TsDeclarationIngestor {
  /**
   * Accumulates every type, property and method added by the methods below; all of them write into
   * this one instance.
   */
  private val universe = MutableUniverse()
  /**
   * Keyed by artifact path, context id and method name. Each set gathers the ids of overloads of a
   * static method, and adding the same id twice keeps one entry.
   */
  private val methodsByDeclaration = LinkedHashMap<DeclarationKey, MutableSet<Long>>()
  /**
   * Maps an owner type and member name to its synthetic mixin type id; a later assignment for the
   * same key replaces the earlier one.
   */
  private val callableMixins = LinkedHashMap<CallableMixinKey, Long>()
  /**
   * Models the property as read-only: a `get_<name>` method plus a property record whose setter is
   * null.
   */
  private fun ingestInterfaceProperty(
    member: TSNode,
    ctx: IngestContext,
    ownerTypeId: Long,
    typeParameters: Set<String>,
  ) {
    // A member without a name field adds nothing at all.
    val name = fieldOrNull(member, "name")?.let { nodeText(it, ctx.text) } ?: return
    // Null when the member has no type annotation; the getter and the property are then both
    // untyped.
    val propertyType =
      fieldOrNull(member, "type")?.let { annotation ->
        resolvePropertyTypeAnnotation(annotation, ctx, ownerTypeId, name, typeParameters)
      }
    // For owner 42 and name `foo` the key is `EXT-P|NPM|42|foo|false`, the trailing `false`
    // matching isStatic.
    val propertyId = idFor("EXT-P|NPM|$ownerTypeId|$name|false")
    // The getter key embeds the property id, so getters of distinct properties never share a key
    // string.
    val getterId = idFor("EXT-M|NPM|$ownerTypeId|get_$name|false|property:$propertyId")
    // The getter has no parameters, so every list in ParsedParams is empty and both counts are
    // zero.
    addMethod(
      tctx = ctx,
      id = getterId,
      parentTypeId = ownerTypeId,
      name = "get_$name",
      isStatic = false,
      visibility = ExternalSymbolVisibility.PUBLIC,
      params =
        ParsedParams(
          emptyList(),
          emptyList(),
          emptyList(),
          0,
          0,
          false,
        ),
      returnType = propertyType,
    )
    universe.addProperty(
      ExternalPropertyCore(
        id = propertyId,
        ownerTypeId = ownerTypeId,
        name = name,
        isStatic = false,
        visibility = ExternalSymbolVisibility.PUBLIC,
      ),
      ExternalPropertyTypeSig(propertyId, propertyType),
      ExternalPropertyAccessors(propertyId, getterId, null),
      ctx.artifactKey,
    )
  }

  /**
   * Only the first named child of the annotation is used; null when there is none.
   */
  private fun resolvePropertyTypeAnnotation(
    typeAnnotation: TSNode,
    ctx: IngestContext,
    propertyOwnerTypeId: Long,
    propertyName: String,
    typeParameters: Set<String>,
  ): TypeHint? {
    val typeNode = namedChildList(typeAnnotation).firstOrNull() ?: return null
    return resolvePropertyTypeNode(typeNode, ctx, propertyOwnerTypeId, propertyName, typeParameters)
  }

  /**
   * Inline object and function types become synthetic types; parentheses unwrap recursively; any
   * other node kind goes to resolveTypeNode.
   */
  private fun resolvePropertyTypeNode(
    node: TSNode,
    ctx: IngestContext,
    propertyOwnerTypeId: Long,
    propertyName: String,
    typeParameters: Set<String>,
  ): TypeHint? =
    when (node.type) {
      "object_type" ->
        materializePropertyObjectType(node, ctx, propertyOwnerTypeId, propertyName, typeParameters)
      "function_type" ->
        materializePropertyCallableType(
          node,
          ctx,
          propertyOwnerTypeId,
          propertyName,
          typeParameters,
        )
      "parenthesized_type" -> {
        val child = namedChildList(node).firstOrNull() ?: return null
        resolvePropertyTypeNode(child, ctx, propertyOwnerTypeId, propertyName, typeParameters)
      }
      "intersection_type" -> {
        // Parts that resolve to null are dropped; for `A & { x: number }` the hint holds the hint
        // for `A` and one for the synthetic object type.
        val constituents =
          namedChildList(node).mapNotNull { child ->
            resolvePropertyTypeNode(child, ctx, propertyOwnerTypeId, propertyName, typeParameters)
          }
        // Null when no part of the intersection resolved.
        TypeHint(intersectionConstituents = constituents)
          .takeIf { it.intersectionConstituents.isNotEmpty() }
      }
      else -> resolveTypeNode(node, ctx.text, ctx.contextId, typeParameters, ctx.typeReferenceAliases())
    }

  /**
   * Creates a structural interface type for an inline object literal and returns a hint pointing
   * at it by fqn.
   */
  private fun materializePropertyObjectType(
    objectType: TSNode,
    ctx: IngestContext,
    propertyOwnerTypeId: Long,
    propertyName: String,
    typeParameters: Set<String>,
  ): TypeHint {
    // The start byte keeps two object literals under the same property, such as both sides of an
    // intersection, on separate fqns.
    val fqn = "npm:structural:${ctx.contextId}:$propertyOwnerTypeId:$propertyName:object:${objectType.startByte}"
    val structuralTypeId =
      universe.upsertType(
        ExternalTypeCore(
          id = typeIdFor(fqn, genericArity = 0, provenance = ctx.npmProvenance()),
          langFamily = ExternalLangFamily.NPM,
          fqn = fqn,
          simpleName = "$propertyName<object>",
          genericArity = 0,
          moduleOrAssembly = ctx.contextId,
          visibility = ExternalSymbolVisibility.PUBLIC,
          kind = TypeKind.INTERFACE,
          npmPackageName = ctx.npmPackageName,
          npmPackageVersion = ctx.npmPackageVersion,
          npmDeclarationPath = ctx.npmDeclarationPath,
        ),
        ctx.artifactKey,
      )
    // Nested members use the structural type as owner, so a nested object-typed property yields
    // another structural type keyed by this type's id. Node kinds not listed here are skipped.
    for (nested in namedChildList(objectType)) {
      when (nested.type) {
        "property_signature" -> ingestInterfaceProperty(
          nested,
          ctx,
          structuralTypeId,
          typeParameters,
        )
        "method_signature", "abstract_method_signature" ->
          ingestPlainMethod(
            nested,
            ctx,
            structuralTypeId,
            isStatic = false,
            typeParameters,
          )
        "call_signature" -> ingestCallSignature(nested, ctx, structuralTypeId, typeParameters)
      }
    }
    return TypeHint(fqn = fqn)
  }

  /**
   * Creates a structural interface type with one `<call>` method for an inline function type.
   */
  private fun materializePropertyCallableType(
    functionType: TSNode,
    ctx: IngestContext,
    propertyOwnerTypeId: Long,
    propertyName: String,
    typeParameters: Set<String>,
  ): TypeHint {
    val fqn = "npm:structural:${ctx.contextId}:$propertyOwnerTypeId:$propertyName:${functionType.startByte}"
    val propertyOwner =
      universe.upsertType(
        ExternalTypeCore(
          id = typeIdFor(fqn, genericArity = 0, provenance = ctx.npmProvenance()),
          langFamily = ExternalLangFamily.NPM,
          fqn = fqn,
          simpleName = "$propertyName<callable>",
          genericArity = 0,
          moduleOrAssembly = ctx.contextId,
          visibility = ExternalSymbolVisibility.PUBLIC,
          kind = TypeKind.INTERFACE,
          npmPackageName = ctx.npmPackageName,
          npmPackageVersion = ctx.npmPackageVersion,
          npmDeclarationPath = ctx.npmDeclarationPath,
        ),
        ctx.artifactKey,
      )
    // The function type's own type parameters are added to those already in scope, so both resolve
    // as parameters.
    val functionTypeParameters = typeParameters + typeParameterNames(functionType, ctx.text)
    val params = parseParameters(functionType, ctx, functionTypeParameters)
    val returnTypeAnnotation = returnTypeAnnotation(functionType)
    val returnType = resolveReturnType(returnTypeAnnotation, ctx, functionTypeParameters)
    val signatureDescriptor = params.declarationDescriptor(returnTypeAnnotation, ctx)
    // Unlike ingestCallSignature, this key has a `property:` marker and no generic arity segment.
    val id = idFor("EXT-CALL|NPM|$propertyOwner|property:$signatureDescriptor")
    addMethod(
      tctx = ctx,
      id = id,
      parentTypeId = propertyOwner,
      name = "<call>",
      isStatic = false,
      visibility = ExternalSymbolVisibility.PUBLIC,
      params = params,
      returnType = returnType,
      callKind = ExternalCallableKind.CALL_SIGNATURE,
      declarationStartByte = functionType.startByte,
      typeParameterArity = typeParameterCount(functionType),
    )
    return TypeHint(fqn = fqn)
  }

  /**
   * Adds one method and may add a mixin type from its returned object type.
   */
  private fun ingestPlainMethod(
    member: TSNode,
    ctx: IngestContext,
    ownerTypeId: Long,
    isStatic: Boolean,
    ownerTypeParameters: Set<String> = emptySet(),
  ) {
    val name = fieldOrNull(member, "name")?.let { nodeText(it, ctx.text) } ?: return
    val typeParameterArity = typeParameterCount(member)
    // Member type parameters join the owner's, so a method of a generic interface resolves both
    // sets.
    val typeParameters = ownerTypeParameters + typeParameterNames(member, ctx.text)
    val params = parseParameters(member, ctx, typeParameters)
    val returnType =
      fieldOrNull(member, "return_type")?.let { annotation ->
        resolveTypeAnnotation(
          annotation,
          ctx.text,
          ctx.contextId,
          typeParameters,
          ctx.typeReferenceAliases(),
        )
      }
    // The descriptor is built from the raw return annotation node, not the resolved hint.
    val signatureDescriptor = params.declarationDescriptor(fieldOrNull(member, "return_type"), ctx)
    // Static flag, arity and descriptor are all in the key, so overloads that differ in any of
    // them get separate ids, while identical signatures give the same id.
    val methodId =
      idFor(
        "EXT-M|NPM|$ownerTypeId|$name|$isStatic|genericArity:$typeParameterArity|$signatureDescriptor",
      )
    addMethod(
      ctx,
      methodId,
      ownerTypeId,
      name,
      isStatic,
      ExternalSymbolVisibility.PUBLIC,
      params,
      returnType,
      typeParameterArity = typeParameterArity,
    )
    // Static methods of the declaration's own type are also indexed by declaration.
    if (isStatic && ownerTypeId == ctx.ownerTypeId) {
      // The last key component is always 0 here.
      methodsByDeclaration.getOrPut(
        DeclarationKey(ctx.artifactKey.path, ctx.contextId, name, 0)
      ) { LinkedHashSet() }.add(methodId)
    }
    // Runs for every method; it returns early unless the return annotation yields an instance
    // object.
    ingestCallableMixin(member, ctx, ownerTypeId, name, typeParameters)
  }

  /**
   * Adds a `<call>` method to the owner for a call signature, with no name, static flag or
   * declaration indexing.
   */
  private fun ingestCallSignature(
    member: TSNode,
    ctx: IngestContext,
    ownerTypeId: Long,
    ownerTypeParameters: Set<String>,
  ) {
    val typeParameterArity = typeParameterCount(member)
    val typeParameters = ownerTypeParameters + typeParameterNames(member, ctx.text)
    val params = parseParameters(member, ctx, typeParameters)
    val returnTypeAnnotation = returnTypeAnnotation(member)
    val returnType = resolveReturnType(returnTypeAnnotation, ctx, typeParameters)
    val signatureDescriptor = params.declarationDescriptor(returnTypeAnnotation, ctx)
    val methodId =
      idFor("EXT-CALL|NPM|$ownerTypeId|genericArity:$typeParameterArity|$signatureDescriptor")
    addMethod(
      tctx = ctx,
      id = methodId,
      parentTypeId = ownerTypeId,
      name = "<call>",
      isStatic = false,
      visibility = ExternalSymbolVisibility.PUBLIC,
      params = params,
      returnType = returnType,
      callKind = ExternalCallableKind.CALL_SIGNATURE,
      declarationStartByte = member.startByte,
      typeParameterArity = typeParameterArity,
    )
  }

  /**
   * Falls back from the `return_type` field to the `type` field, then to the last named
   * `type_annotation` child. The result can be a whole annotation or a bare type node.
   */
  private fun returnTypeAnnotation(member: TSNode): TSNode? =
    fieldOrNull(member, "return_type")
      ?: fieldOrNull(member, "type")
      ?: namedChildList(member).lastOrNull { it.type == "type_annotation" }

  private fun resolveReturnType(
    annotation: TSNode?,
    ctx: IngestContext,
    typeParameters: Set<String>,
  ): TypeHint? {
    // No annotation means an untyped return.
    if (annotation == null) return null
    // An annotation node still wraps its type, while a bare type node can be resolved directly.
    return if (annotation.type == "type_annotation") {
      resolveTypeAnnotation(
        annotation,
        ctx.text,
        ctx.contextId,
        typeParameters,
        ctx.typeReferenceAliases(),
      )
    } else {
      resolveTypeNode(
        annotation,
        ctx.text,
        ctx.contextId,
        typeParameters,
        ctx.typeReferenceAliases(),
      )
    }
  }

  /**
   * Builds a synthetic interface for the object type a method returns, so the returned object's
   * methods are attached to a type of their own.
   */
  private fun ingestCallableMixin(
    member: TSNode,
    ctx: IngestContext,
    ownerTypeId: Long,
    memberName: String,
    typeParameters: Set<String>,
  ) {
    val returnType = fieldOrNull(member, "return_type") ?: return
    val objectType = callableMixinInstanceObject(returnType) ?: return
    // No signature or start byte in the fqn, so overloads with the same name on the same owner
    // share one mixin fqn.
    val fqn = "npm:mixin:${ctx.contextId}:$ownerTypeId:$memberName"
    val mixinTypeId =
      universe.upsertType(
        ExternalTypeCore(
          id = typeIdFor(fqn, genericArity = 0, provenance = ctx.npmProvenance()),
          langFamily = ExternalLangFamily.NPM,
          fqn = fqn,
          simpleName = "$memberName<return>",
          genericArity = 0,
          moduleOrAssembly = ctx.contextId,
          visibility = ExternalSymbolVisibility.PUBLIC,
          kind = TypeKind.INTERFACE,
          npmPackageName = ctx.npmPackageName,
          npmPackageVersion = ctx.npmPackageVersion,
          npmDeclarationPath = ctx.npmDeclarationPath,
        ),
        ctx.artifactKey,
      )
    // Records the mixin for lookup by artifact path, context, owner and member name.
    callableMixins[
      CallableMixinKey(
        ctx.artifactKey.path,
        ctx.contextId,
        ownerTypeId,
        memberName,
      )
    ] = mixinTypeId
    // Methods of the returned object type become members of the synthetic mixin type, and keep
    // the type parameters of the method that returns it.
    namedChildList(objectType)
      .filter { it.type == "method_signature" || it.type == "abstract_method_signature" }
      .forEach { methodSignature ->
        ingestPlainMethod(methodSignature, ctx, mixinTypeId, isStatic = false, ownerTypeParameters = typeParameters)
      }
  }
}
