/*
 * Turns tree-sitter nodes of TypeScript declarations into external symbols recorded in a
 * MutableUniverse: class fields, methods, constructors, getter/setter properties, and top-level
 * variables as static fields. Each class member first passes visibleClassMemberHeader, which drops
 * unnamed and non-visible members, then gets an id from idFor built from a descriptor string.
 * Getters and setters are also collected into a caller-owned accessorGroups map, and
 * flushAccessorGroups must run after all of a class's methods so each name becomes one property.
 * Top-level variables also record their field ids in the shared fieldsByDeclaration map.
 */
package com.jetbrains.qodana.codegraph.external.npm.ingest

import com.jetbrains.qodana.codegraph.external.ExternalCallableKind
import com.jetbrains.qodana.codegraph.external.ExternalFieldCore
import com.jetbrains.qodana.codegraph.external.ExternalFieldTypeSig
import com.jetbrains.qodana.codegraph.external.ExternalMethodCore
import com.jetbrains.qodana.codegraph.external.ExternalMethodTypeSig
import com.jetbrains.qodana.codegraph.external.ExternalPropertyAccessors
import com.jetbrains.qodana.codegraph.external.ExternalPropertyCore
import com.jetbrains.qodana.codegraph.external.ExternalPropertyTypeSig
import com.jetbrains.qodana.codegraph.external.ExternalSymbolVisibility
import com.jetbrains.qodana.codegraph.external.MethodTypeSig
import com.jetbrains.qodana.codegraph.external.TypeHint
import com.jetbrains.qodana.codegraph.external.common.MutableUniverse
import com.jetbrains.qodana.codegraph.external.common.isVisible
import com.jetbrains.qodana.codegraph.external.common.moreVisible
import org.treesitter.TSNode

/**
 * fieldsByDeclaration is supplied by the caller and filled here: each top-level variable adds its
 * field id under a DeclarationKey whose last component is 0.
 */
internal class TsDeclarationIngestor(
  private val universe: MutableUniverse,
  private val fieldsByDeclaration: LinkedHashMap<DeclarationKey, MutableSet<Long>>,
) {

  // Finds the object type holding instance methods: either a direct child with method signatures,
  // or the object type returned by a construct signature inside an intersection type.
  private fun callableMixinInstanceObject(returnType: TSNode): TSNode? {
    // Direct case: a child object type such as { m(): void } that itself declares method
    // signatures is returned at once.
    returnType.namedChildList().firstOrNull { it.hasDirectMethodSignatures() }?.let { return it }

    // Fallback case, e.g. Base & { new (...args): { m(): void } }: look inside the intersection
    // for an object type carrying a construct signature.
    val intersection = returnType.namedChildList().firstOrNull { it.type == "intersection_type" } ?: return null
    val constructorValue = intersection.namedChildList().firstOrNull { value ->
      value.type == "object_type" && value.namedChildList().any { it.type == "construct_signature" }
    } ?: return null
    // first cannot throw here, since constructorValue was chosen only because it has a
    // construct_signature child.
    val constructSignature = constructorValue.namedChildList().first { it.type == "construct_signature" }
    // The last type_annotation child is taken as the constructed type; an unannotated construct
    // signature yields null.
    val typeAnnotation = constructSignature.namedChildList().lastOrNull { it.type == "type_annotation" } ?: return null
    val instanceObject = typeAnnotation.namedChildList().firstOrNull { it.type == "object_type" } ?: return null
    // The constructed object is returned only if it declares methods directly; otherwise the
    // result is null.
    return instanceObject.takeIf { it.hasDirectMethodSignatures() }
  }

  /**
   * Abstract method signatures count as well; any node other than an object_type gives false.
   */
  private fun TSNode.hasDirectMethodSignatures(): Boolean =
    type == "object_type" && namedChildList().any { it.type == "method_signature" || it.type == "abstract_method_signature" }

  private fun ingestClassField(
    member: TSNode,
    ctx: IngestContext,
    ownerTypeId: Long,
    typeParameters: Set<String>,
  ) {
    // Unnamed or private/protected members that are not visible return early and add nothing.
    val (name, visibility, isStatic) = member.visibleClassMemberHeader(ctx) ?: return
    val typeNode = member.fieldOrNull("type")
    // A missing type annotation leaves the hint null; the owner's type parameter names and
    // reference aliases are handed to the resolver.
    val typeHint = typeNode?.resolveTypeAnnotation(ctx.text, ctx.contextId, typeParameters, typeReferenceAliases(ctx))
    // The static flag is part of the id, so "EXT-F|NPM|42|count|true" and
    // "EXT-F|NPM|42|count|false" are distinct fields.
    val fieldId = idFor("EXT-F|NPM|$ownerTypeId|$name|$isStatic")
    universe.addField(
      ExternalFieldCore(fieldId, ownerTypeId, name, isStatic, visibility),
      ExternalFieldTypeSig(fieldId, typeHint),
      ctx.artifactKey,
    )
  }

  private fun ingestClassMethod(
    member: TSNode,
    ctx: IngestContext,
    ownerTypeId: Long,
    accessorGroups: LinkedHashMap<AccessorKey, AccessorGroup>,
    ownerTypeParameters: Set<String>,
  ) {
    val (name, visibility, isStatic) = member.visibleClassMemberHeader(ctx) ?: return

    val isGetter = member.hasChildOfType("get")
    val isSetter = member.hasChildOfType("set")
    // A static method named constructor stays an ordinary method.
    val isConstructor = name == "constructor" && !isStatic
    val memberGenericArity = typeParameterCount(member)
    // Member type parameter names are added to the owner's, while memberGenericArity counts only
    // the member's own.
    val typeParameters = ownerTypeParameters + typeParameterNames(member, ctx.text)
    val parsed = parseParameters(member, ctx, typeParameters)
    val returnTypeNode = member.fieldOrNull("return_type")
    val returnType = returnTypeNode?.resolveTypeAnnotation(ctx.text, ctx.contextId, typeParameters, typeReferenceAliases(ctx))
    // Setters record no return type even when one is annotated.
    val effectiveReturnType = returnType.takeUnless { isSetter }

    // Accessors of size become get_size and set_size so they never share a method name with each
    // other or with a plain size method.
    val normalizedName = when {
      isConstructor -> "<init>"
      isGetter -> "get_$name"
      isSetter -> "set_$name"
      else -> name
    }
    val signatureDescriptor =
      buildString {
        // The get:/set: prefix keeps getter and setter ids apart even when their parameter and
        // return descriptors coincide; overloads differ through the descriptor.
        if (isGetter) append("get:") else if (isSetter) append("set:")
        append(declarationDescriptor(parsed, member.fieldOrNull("return_type"), ctx))
      }
    // Example: instance getter size on owner 42 with no type parameters gives
    // "EXT-M|NPM|42|get_size|false|genericArity:0|get:" plus its descriptor.
    val methodId = idFor("EXT-M|NPM|$ownerTypeId|$normalizedName|$isStatic|genericArity:$memberGenericArity|$signatureDescriptor")

    addMethod(
      ctx,
      methodId,
      ownerTypeId,
      normalizedName,
      isStatic,
      visibility,
      parsed,
      effectiveReturnType,
      isConstructor,
      memberGenericArity,
    )

    if (isGetter || isSetter) {
      val key = AccessorKey(name, isStatic)
      val group = accessorGroups.getOrPut(key) { AccessorGroup() }
      // The property takes the widest visibility of its getter and setter.
      group.visibility = group.visibility.moreVisible(visibility)
      if (isGetter) {
        // The first getter return type wins; a setter's first parameter type is used only when no
        // type is set yet, and only the first method id per role is kept.
        group.typeHint = group.typeHint ?: returnType
        group.getterMethodId = group.getterMethodId ?: methodId
      }
      else {
        group.typeHint = group.typeHint ?: parsed.paramTypes.firstOrNull()
        group.setterMethodId = group.setterMethodId ?: methodId
      }
    }
  }

  private fun addMethod(
    ctx: IngestContext,
    methodId: Long,
    ownerTypeId: Long,
    name: String,
    isStatic: Boolean,
    visibility: ExternalSymbolVisibility,
    parsed: ParsedParams,
    returnType: TypeHint?,
    isConstructor: Boolean,
    memberGenericArity: Int,
    callableKind: ExternalCallableKind = ExternalCallableKind.METHOD,
    declarationOrder: Int? = null,
  ) {
    // Parameter counts go into both the core record and the type signature, and a method counts as
    // generic whenever it declares at least one type parameter.
    universe.addMethod(
      ExternalMethodCore(
        id = methodId,
        ownerTypeId = ownerTypeId,
        name = name,
        isStatic = isStatic,
        visibility = visibility,
        requiredParams = parsed.requiredParams,
        totalParams = parsed.totalParams,
        hasVarargs = parsed.hasVarargs,
        isConstructor = isConstructor,
        callableKind = callableKind,
      ),
      ExternalMethodTypeSig(
        methodId = methodId,
        typeSig = MethodTypeSig(
          requiredParams = parsed.requiredParams,
          totalParams = parsed.totalParams,
          isVarargs = parsed.hasVarargs,
          varargsElementType = parsed.varargElementType(),
          paramTypes = parsed.paramTypes,
          returnType = returnType,
          isGeneric = memberGenericArity > 0,
        ),
        paramNames = parsed.paramNames,
        typeParamCount = memberGenericArity,
        declarationOrder = declarationOrder,
      ),
      ctx.artifactKey,
    )
  }

  private fun flushAccessorGroups(
    groups: Map<AccessorKey, AccessorGroup>,
    ownerTypeId: Long,
    ctx: IngestContext,
  ) {
    // One property per accessor key; its id omits accessor kind, so a getter and setter pair share
    // it, and a missing side leaves its method id null.
    groups.forEach { (key, group) ->
      val propertyId = idFor("EXT-P|NPM|$ownerTypeId|${key.name}|${key.isStatic}")
      universe.addProperty(
        ExternalPropertyCore(
          id = propertyId,
          ownerTypeId = ownerTypeId,
          name = key.name,
          isStatic = key.isStatic,
          visibility = group.visibility,
        ),
        ExternalPropertyTypeSig(propertyId, group.typeHint),
        ExternalPropertyAccessors(
          propertyId = propertyId,
          getterMethodId = group.getterMethodId,
          setterMethodId = group.setterMethodId,
        ),
        ctx.artifactKey,
      )
    }
  }

  private fun accessibilityOf(member: TSNode): ExternalSymbolVisibility {
    // A member without an accessibility modifier is public.
    val accessModifier = member.firstChildOfType("accessibility_modifier")
      ?: return ExternalSymbolVisibility.PUBLIC
    // A modifier node with no children yields an empty keyword, which falls through to PUBLIC like
    // "public" does.
    val keyword = if (accessModifier.childCount > 0) accessModifier.getChild(0).type else ""
    return when (keyword) {
      "private" -> ExternalSymbolVisibility.PRIVATE
      "protected" -> ExternalSymbolVisibility.PROTECTED
      else -> ExternalSymbolVisibility.PUBLIC
    }
  }

  private fun TSNode.visibleClassMemberHeader(ctx: IngestContext): ClassMemberHeader? {
    val name = fieldOrNull("name")?.nodeText(ctx.text) ?: return null
    val visibility = accessibilityOf(this)
    // Members failing isVisible are filtered out here, so no caller registers them.
    if (!visibility.isVisible()) return null
    return ClassMemberHeader(name, visibility, hasChildOfType("static"))
  }

  private fun ingestTopLevelVariables(node: TSNode, ctx: IngestContext) {
    for (declarator in node.namedChildList()) {
      if (declarator.type != "variable_declarator") continue
      val nameNode = declarator.fieldOrNull("name") ?: continue
      // Destructuring patterns are skipped; only plain identifiers become fields.
      if (nameNode.type != "identifier") continue
      val name = nameNode.nodeText(ctx.text)
      val typeNode = declarator.fieldOrNull("type")
      // No type parameter set is passed, since top-level variables have no enclosing generic
      // scope.
      val typeHint = typeNode?.resolveTypeAnnotation(ctx.text, ctx.contextId)
      // Module-level variables are stored as public static fields of ctx.ownerTypeId.
      val fieldId = idFor("EXT-F|NPM|${ctx.ownerTypeId}|$name|true")
      universe.addField(
        ExternalFieldCore(fieldId, ctx.ownerTypeId, name, true, ExternalSymbolVisibility.PUBLIC),
        ExternalFieldTypeSig(fieldId, typeHint),
        ctx.artifactKey,
      )
      // The set is a LinkedHashSet, so re-adding an id is ignored and insertion order is kept.
      fieldsByDeclaration.getOrPut(DeclarationKey(ctx.artifactKey.path, ctx.contextId, name, 0)) { LinkedHashSet() }.add(fieldId)
    }
  }

  private fun topLevelVariableNames(
    node: TSNode,
    ctx: IngestContext,
  ): List<String> =
    node.namedChildList()
      .filter { it.type == "variable_declarator" }
      .mapNotNull { declarator ->
        val nameNode = declarator.fieldOrNull("name") ?: return@mapNotNull null
        // Applies the same name filtering as ingestTopLevelVariables but only returns names and
        // registers nothing.
        if (nameNode.type != "identifier") null else nameNode.nodeText(ctx.text)
      }

}
