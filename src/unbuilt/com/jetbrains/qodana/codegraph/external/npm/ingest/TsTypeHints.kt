package com.jetbrains.qodana.codegraph.external.npm.ingest

import com.jetbrains.qodana.codegraph.external.PrimitiveKind
import com.jetbrains.qodana.codegraph.external.TypeHint
import com.jetbrains.qodana.codegraph.external.TypeHintKind
import org.treesitter.TSNode

/**
 * Resolves a tree-sitter type annotation into the minimal [TypeHint] shape: a named, unparameterised
 * reference carries its qualified-name FQN; primitives carry a [PrimitiveKind]; an unresolvable
 * reference yields no hint.
 *
 * [typeParameters] (the declaration's own enclosing type parameters) and [aliases] (same-file import
 * aliases) refine a matched name; both default empty.
 */
fun resolveTypeAnnotation(
    typeAnnotationNode: TSNode,
    source: ByteArray,
    contextId: String,
    typeParameters: Set<String> = emptySet(),
    aliases: Map<String, String> = emptyMap(),
): TypeHint? {
    val inner = typeAnnotationNode.namedChildList().firstOrNull() ?: return null
    return resolveTypeNode(inner, source, contextId, typeParameters, aliases)
}

/** Resolves a single type node to a [TypeHint], or null when nothing carries any analytical value. */
fun resolveTypeNode(
    node: TSNode,
    source: ByteArray,
    contextId: String,
    typeParameters: Set<String> = emptySet(),
    aliases: Map<String, String> = emptyMap(),
): TypeHint? = when (node.type) {
    "predefined_type" -> primitiveHint(node.nodeText(source))
    "type_identifier", "identifier", "nested_type_identifier" ->
        typeParameterOrNamedHint(node.nodeText(source), contextId, typeParameters, aliases)
    "array_type" -> {
        val element = node.namedChildList().firstOrNull()
            ?.let { resolveTypeNode(it, source, contextId, typeParameters, aliases) }
        // Each array level adds one rank, so `T[][]` gives arrayRanks 2. An unresolvable element
        // drops the whole array.
        element?.copy(arrayRanks = element.arrayRanks + 1)
    }
    "generic_type" -> {
        val name = node.fieldOrNull("name") ?: return null
        // If the base name is unresolvable, the hint is dropped even when the arguments resolve.
        val base = typeParameterOrNamedHint(name.nodeText(source), contextId, typeParameters, aliases) ?: return null
        val args = node.fieldOrNull("type_arguments")?.namedChildList()
            ?.mapNotNull { resolveTypeNode(it, source, contextId, typeParameters, aliases) }
            ?: emptyList()
        // Only resolved arguments are counted, so `Map<string, A | B>` records a count of 1
        // because the union argument is dropped.
        base.copy(typeArgumentCount = args.size, typeArguments = args)
    }
    "parenthesized_type" -> node.namedChildList().firstOrNull()?.let {
        resolveTypeNode(it, source, contextId, typeParameters, aliases)
    }
    // `X & Y`: the constituent references, set as an ordered `intersectionConstituents` group
    // rather than as `typeArguments`.
    "intersection_type" -> {
        val constituents = node.namedChildList()
            .mapNotNull { resolveTypeNode(it, source, contextId, typeParameters, aliases) }
        // When no constituent resolves, this returns null instead of an empty group.
        TypeHint(intersectionConstituents = constituents).takeIf { it.intersectionConstituents.isNotEmpty() }
    }
    else -> null // union, function, object, literal, tuple: no hint
}

/**
 * A type reference resolving to a declaration's own type parameter (`value: T`) carries the bare
 * name with no qualified-name FQN. Otherwise resolves via a same-file `import ... as` alias
 * (re-rooting to that alias's target path) before the plain contextId-relative qualified name.
 */
private fun typeParameterOrNamedHint(
    simpleName: String,
    contextId: String,
    typeParameters: Set<String>,
    aliases: Map<String, String>,
): TypeHint? {
    val name = simpleName.trim()
    // This check runs before alias lookup, so a type parameter shadows an import alias of the same
    // name.
    if (name in typeParameters) return TypeHint(name = name)

    val head = name.substringBefore('.')
    val importTarget = aliases[head]
    // An exact alias match on the whole name wins over a match on its first segment. For example,
    // with aliases {"ns" to "npm:pkg:"}, "ns.Foo.Bar" becomes "npm:pkg:Foo:Bar"; trimEnd keeps the
    // separator from doubling.
    val resolvedName = aliases[name] ?: if (importTarget != null) {
        val tail = name.substringAfter('.', "")
        val target = importTarget.trimEnd(':')
        target + (if (tail.isNotEmpty()) ":" + tail.replace('.', ':') else "")
    } else {
        null
    } ?: name

    return namedHint(resolvedName, contextId)
}

/**
 * Minimal-shape hint for a named reference: [resolvedName] is the fully-resolved name as written; the
 * [TypeHint.fqn] is the qualified-name FQN. A name already carrying the `npm:` prefix (an ambient
 * reference) is stored verbatim instead of being re-qualified under the caller's context.
 */
private fun namedHint(resolvedName: String, contextId: String): TypeHint? {
    val name = resolvedName.trim()
    // A blank name gives no hint rather than an FQN with an empty name.
    if (name.isEmpty()) return null
    // Alias targets that already start with "npm:" pass through here unqualified.
    val fqn = if (name.startsWith("npm:")) name else namedTypeFqn(contextId, name)
    return TypeHint(fqn = fqn)
}

/** Primitive-precision hints: `number` → float, `string`, `any`, `void`, `boolean`. */
private fun primitiveHint(keyword: String): TypeHint? = when (keyword.trim()) {
    "number" -> TypeHint(primitiveKind = PrimitiveKind.NUMBER_FLOAT)
    "string" -> TypeHint(primitiveKind = PrimitiveKind.STRING)
    "any" -> TypeHint(kind = TypeHintKind.ANY)
    "void" -> TypeHint(primitiveKind = PrimitiveKind.VOID)
    "boolean" -> TypeHint(primitiveKind = PrimitiveKind.BOOLEAN)
    else -> null // bigint, symbol, never, unknown, object: no hint
}
