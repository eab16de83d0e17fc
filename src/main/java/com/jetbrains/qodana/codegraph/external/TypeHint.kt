/*
 * Describes a type reference with generic arguments, nullability and array ranks.
 */
package com.jetbrains.qodana.codegraph.external

data class TypeHint(
    val fqn: String? = null,
    val genericArity: Int = 0,
    val primitive: PrimitiveKind? = null,
    val genericParamName: String? = null,
    val genericParamIndex: Int? = null,
    val args: List<TypeHint> = emptyList(),
    val isNullable: Boolean = false,
    val arrayRanks: List<Int> = emptyList(),
    val kind: TypeHintKind =
        when {
            /**
             * Precedence is primitive, then type parameter, then fqn: fqn "List" plus
             * genericParamName "T" gives TYPE_PARAMETER.
             */
            primitive != null -> TypeHintKind.PRIMITIVE
            genericParamName != null -> TypeHintKind.TYPE_PARAMETER
            fqn != null -> TypeHintKind.NAMED
            else -> TypeHintKind.UNKNOWN
        },
) {
    // Counts the entries, so ranks [1, 2] give depth 2.
    val arrayDepth: Int
        get() = arrayRanks.size
}
