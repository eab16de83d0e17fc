/*
 * Holds one external type's identity and traits: numeric id, language family, qualified and simple
 * names, generic arity defaulting to 0, module or assembly, visibility and kind.
 */
package com.jetbrains.qodana.codegraph.external

data class ExternalTypeCore(
    val id: Long,
    val langFamily: ExternalLangFamily,
    val fqn: String,
    val simpleName: String,
    val genericArity: Int = 0,
    val moduleOrAssembly: String,
    val visibility: ExternalSymbolVisibility,
    val kind: TypeKind,
)
