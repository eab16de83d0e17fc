package com.jetbrains.qodana.codegraph.external.jvm.ingest

import com.jetbrains.qodana.codegraph.external.TypeHint

/**
 * Parsed class-level generic signature (JVMS §4.7.9 ClassSignature): declared [typeParameters]
 * and structural super/interface [TypeHint]s anchored to those parameters.
 */
data class JvmParsedClassSignature(
    val typeParameters: List<String>,
    val superType: TypeHint?,
    val interfaceTypes: List<TypeHint>,
)
