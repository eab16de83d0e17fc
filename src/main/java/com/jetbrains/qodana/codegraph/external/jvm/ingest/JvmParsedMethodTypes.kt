package com.jetbrains.qodana.codegraph.external.jvm.ingest

import com.jetbrains.qodana.codegraph.external.TypeHint

/**
 * Parsed method-level generic signature (JVMS §4.7.9 MethodSignature): parameter and return
 * [TypeHint]s plus a genericity flag.
 *
 * [isGeneric] is true when the signature declares method type parameters or its parameter or
 * return types are type parameters or parameterized types.
 */
data class JvmParsedMethodTypes(
    val paramTypes: List<TypeHint?>,
    val returnType: TypeHint?,
    val isGeneric: Boolean,
)
