/*
 * Gives a method's call shape: required and total parameter counts, varargs, and nullable
 * parameter and return type hints.
 */
package com.jetbrains.qodana.codegraph.external

data class MethodTypeSig(
    val requiredParams: Int,
    val totalParams: Int,
    val isVarargs: Boolean,
    val varargElementType: TypeHint?,
    val paramTypes: List<TypeHint?>,
    val returnType: TypeHint?,
    val isGeneric: Boolean,
)
