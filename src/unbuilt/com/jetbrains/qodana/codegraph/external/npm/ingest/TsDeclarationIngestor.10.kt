/*
 * Turns tree-sitter nodes for TypeScript declarations into types and callables in a
 * MutableUniverse. parseParameters walks a node's parameters into ParsedParams, which holds
 * index-aligned type hints, names and declaration shapes plus a required count and a variadic
 * flag. When a parameter is annotated with a function type, that type becomes a synthetic
 * interface holding one `<call>` callable. The callback's own parameters go back through
 * parseParameters, so nested callbacks recurse. Type and method ids come from key strings hashed
 * by StableHashService.hash64, and type keys include npm provenance when all of it is known.
 */
package com.jetbrains.qodana.codegraph.external.npm.ingest

import com.jetbrains.qodana.codegraph.external.ExternalCallableKind
import com.jetbrains.qodana.codegraph.external.ExternalLangFamily
import com.jetbrains.qodana.codegraph.external.ExternalSymbolVisibility
import com.jetbrains.qodana.codegraph.external.ExternalTypeCore
import com.jetbrains.qodana.codegraph.external.TypeHint
import com.jetbrains.qodana.codegraph.external.TypeKind
import com.jetbrains.qodana.codegraph.external.common.MutableUniverse
import com.jetbrains.qodana.codegraph.external.common.StableHashService
import org.treesitter.TSNode

class TsDeclarationIngestor(
    private val universe: MutableUniverse,
) {

    /**
     * For variadic functions, return the array-element TypeHint (last param with array rank
     * dropped by one). Null if the function isn't variadic or has no array-typed last param.
     */
    private fun ParsedParams.varargElementType(): TypeHint? {
        // Only a variadic list has an element type. The last entry is the rest parameter because
        // rest must come last in TypeScript.
        if (!hasVarargs) return null
        val arrHint = paramTypes.lastOrNull() ?: return null
        if (arrHint.arrayRanks.isEmpty()) return null
        // Only the outermost rank is dropped: a rest hint with two ranks (`...rows: T[][]`) yields
        // the same hint with one rank.
        return arrHint.copy(arrayRanks = arrHint.arrayRanks.dropLast(1))
    }

    // ---------------------------------------------------------------
    // Parameter and return-type resolvers
    // ---------------------------------------------------------------

    private fun parseParameters(
        member: TSNode,
        ctx: IngestContext,
        typeParameters: Set<String> = emptySet(),
    ): ParsedParams {
        // A node without a `parameters` field yields an empty, non-variadic ParsedParams with both
        // counts zero.
        val params = member.fieldOrNull("parameters")
            ?: return ParsedParams(emptyList(), emptyList(), emptyList(), 0, 0, false)
        val types = mutableListOf<TypeHint?>()
        val declarationShapes = mutableListOf<String>()
        val paramNames = mutableListOf<String?>()
        var minRequired = 0
        var variadic = false
        // TypeScript erases the explicit `this` parameter, so it must not shift runtime arity.
        var acceptsTypeScriptThis = true
        for (p in params.namedChildList()) {
            // TS-specific: `required_parameter` / `optional_parameter` carry the
            // pattern + annotation; rest via `rest_pattern` child of required_parameter
            // (e.g. `...args: string[]`).
            when (p.type) {
                "required_parameter", "optional_parameter", "this_parameter" -> {
                    // Only the first parameter can be the erased `this`, because the flag is
                    // cleared after the first parameter of any kind. A `this_parameter` node also
                    // clears the flag but adds nothing, since neither branch below matches it.
                    if (acceptsTypeScriptThis && isErasedThisParameter(p, ctx)) {
                        acceptsTypeScriptThis = false
                        continue
                    }
                    acceptsTypeScriptThis = false

                    if (p.type == "required_parameter") {
                        val pattern = p.fieldOrNull("pattern")
                        val isRest = pattern?.type == "rest_pattern"
                        if (isRest) {
                            // minRequired is set to the 1-based position of the latest parameter
                            // without a default, not a count of such parameters. For `(a, b = 1,
                            // c)`, a sets 1, b leaves it, and c sets 3.
                            variadic = true
                        } else if (p.fieldOrNull("value") == null) {
                            // No default/rest → counts toward min-required arity.
                            minRequired = types.size + 1
                        }
                        // A hint is appended even when there is no annotation (null), so types,
                        // paramNames and declarationShapes stay aligned by index.
                        val annotation = p.fieldOrNull("type")
                        types.add(
                            annotation?.let { resolveParameterTypeAnnotation(it, ctx, typeParameters) }
                        )
                        paramNames.add(parameterName(p, ctx))
                        val form = when {
                            isRest -> "rest"
                            p.fieldOrNull("value") != null -> "default"
                            else -> "required"
                        }
                        declarationShapes.add(parameterDeclarationShape(p, form, ctx))
                    } else if (p.type == "optional_parameter") {
                        // `optional_parameter`: `f(x?: T)`. Not counting toward minRequired.
                        val annotation = p.fieldOrNull("type")
                        types.add(
                            annotation?.let { resolveParameterTypeAnnotation(it, ctx, typeParameters) }
                        )
                        paramNames.add(parameterName(p, ctx))
                        declarationShapes.add(parameterDeclarationShape(p, "optional", ctx))
                    }
                }
            }
        }
        return ParsedParams(
            paramTypes = types,
            declarationShapes = declarationShapes,
            paramNames = paramNames,
            requiredParams = minRequired,
            totalParams = types.size,
            hasVarargs = variadic,
        )
    }

    /** Parameter names use the declaration spelling. Patterns contribute no binding name. */
    private fun parameterName(parameter: TSNode, ctx: IngestContext): String? {
        // Only a plain identifier or a rest over an identifier gives a name. `...args` gives
        // "args", while a destructuring pattern such as `{a, b}` gives null.
        val pattern = parameter.fieldOrNull("pattern") ?: return null
        val identifier = when (pattern.type) {
            "rest_pattern" -> pattern.namedChildList().firstOrNull()
            else -> pattern
        }
        return identifier?.takeIf { it.type == "identifier" }?.nodeText(ctx.text)
    }

    /**
     * Walks `: <type>` annotation node and resolves the inner type. Function-type annotations
     * (`(x: T) => U`) get materialized as a synthetic anonymous type with a single `<call>`
     * callable, preserving the callback's signature.
     */
    private fun resolveParameterTypeAnnotation(
        annotation: TSNode,
        ctx: IngestContext,
        typeParameters: Set<String>,
    ): TypeHint? {
        // An annotation with no named child resolves to null. Otherwise the whole annotation node,
        // not `inner`, is passed on to resolveTypeAnnotation.
        val inner = annotation.namedChildList().firstOrNull() ?: return null
        if (inner.type == "function_type") {
            return materializeParameterCallableType(inner, ctx, typeParameters)
        }
        return resolveTypeAnnotation(
            annotation, ctx.text, ctx.contextId, typeParameters, ctx.typeReferenceAliases(),
        )
    }

    private fun materializeParameterCallableType(
        functionType: TSNode,
        ctx: IngestContext,
        typeParameters: Set<String>,
    ): TypeHint {
        // The start byte makes the fqn unique per annotation site, so two identical callback
        // signatures at different offsets in one file become distinct types.
        val fqn = "npm:structural:${ctx.contextId}:parameter:${ctx.artifactKey.path}:${functionType.startByte}"
        val callableTypeId = universe.upsertType(
            ExternalTypeCore(
                id = typeIdFor(fqn, 0, ctx.npmProvenance()),
                langFamily = ExternalLangFamily.NPM,
                fqn = fqn,
                simpleName = "parameter<callable>",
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
        // The callback's own type parameters are added to the enclosing scope. In `<T>(x: T) =>
        // T`, T is then treated as a type parameter rather than a named type.
        val scopedTypeParameters = typeParameters + typeParameterNames(functionType, ctx.text)
        val parameters = parseParameters(functionType, ctx, scopedTypeParameters)
        val returnAnnotation = returnTypeAnnotation(functionType)
        val returnType = resolveReturnType(returnAnnotation, ctx, scopedTypeParameters)
        val declarationDescriptor = parameters.declarationDescriptor(returnAnnotation, ctx)
        // The method id combines the owner type id with the length-prefixed declaration
        // descriptor, so the callable is tied to both its site and its spelled signature.
        val methodId = idFor("EXT-CALL|NPM|$callableTypeId|parameter:$declarationDescriptor")
        addMethod(
            ctx = ctx,
            methodId = methodId,
            ownerTypeId = callableTypeId,
            methodName = "<call>",
            isStatic = false,
            visibility = ExternalSymbolVisibility.PUBLIC,
            parameters = parameters,
            returnType = returnType,
            genericArity = typeParameterCount(functionType),
            callableKind = ExternalCallableKind.CALL_SIGNATURE,
            declarationStart = functionType.startByte,
        )
        return TypeHint(fqn)
    }

    private fun ParsedParams.declarationDescriptor(
        returnTypeAnnotation: TSNode?,
        ctx: IngestContext,
    ): String = buildString {
        // Each shape is written with its length as a prefix, so a shape that contains ':' or ';'
        // cannot merge with its neighbour. For `(x: string) => void`, the parameter shape
        // "required:string" (15 chars) gives "params=15:required:string;" and then "return=4:void"
        // if the return shape is `void`.
        append("params=")
        declarationShapes.forEach { shape ->
            append(shape.length).append(':').append(shape).append(';')
        }
        append("return=")
        val returnShape = typeAnnotationDeclarationShape(returnTypeAnnotation, ctx)
        append(returnShape.length).append(':').append(returnShape)
    }

    private fun parameterDeclarationShape(parameter: TSNode, form: String, ctx: IngestContext): String {
        val annotation = typeAnnotationDeclarationShape(parameter.fieldOrNull("type"), ctx)
        return "$form:$annotation"
    }

    private fun typeAnnotationDeclarationShape(typeAnnotation: TSNode?, ctx: IngestContext): String {
        // Both a missing annotation and one with only comment children give the same "<absent>"
        // marker.
        val annotation = typeAnnotation ?: return "<absent>"
        val inner = annotation.namedChildList().firstOrNull { it.type != "comment" }
            ?: return "<absent>"
        // The shape is the raw source text of the type, so two spellings of the same type give
        // different shapes.
        return inner.nodeText(ctx.text)
    }

    /** True for a required parameter spelled `this`, which TypeScript erases from call arity. */
    private fun isErasedThisParameter(param: TSNode, ctx: IngestContext): Boolean {
        // Only a `required_parameter` whose pattern text is exactly `this` matches.
        if (param.type != "required_parameter") return false
        val pattern = param.fieldOrNull("pattern") ?: return false
        return pattern.nodeText(ctx.text) == "this"
    }

    // ---------------------------------------------------------------
    // Utilities
    // ---------------------------------------------------------------

    private data class AccessorKey(val name: String, val isStatic: Boolean)

    /**
     * Mutable holder for an accessor's visibility, its type hint and the ids of its getter and
     * setter methods. It starts public with every other field null.
     */
    private data class AccessorGroup(
        var visibility: ExternalSymbolVisibility = ExternalSymbolVisibility.PUBLIC,
        var typeHint: TypeHint? = null,
        var getterMethodId: Long? = null,
        var setterMethodId: Long? = null,
    )

    /**
     * Provenance appends package name, version and declaration path to the key. Without it, the
     * same fqn and arity give the same id regardless of package.
     */
    private fun typeIdFor(fqn: String, genericArity: Int, provenance: NpmPackageProvenance? = null): Long {
        val npmKey = if (provenance != null) {
            "|${provenance.name}|${provenance.version}|${provenance.declarationPath}"
        } else ""
        return StableHashService.hash64("EXT-T|NPM|$fqn|$genericArity$npmKey")
    }

    private fun IngestContext.npmProvenance(): NpmPackageProvenance? {
        // Provenance exists only when all three npm fields are set; if any one is null, the result
        // is null.
        val name = npmPackageName ?: return null
        val version = npmPackageVersion ?: return null
        val path = npmDeclarationPath ?: return null
        return NpmPackageProvenance(name, version, path)
    }

    /**
     * The key is hashed as given with no prefix added, so callers supply their own, such as
     * "EXT-CALL|NPM|".
     */
    private fun idFor(key: String): Long = StableHashService.hash64(key)
}
