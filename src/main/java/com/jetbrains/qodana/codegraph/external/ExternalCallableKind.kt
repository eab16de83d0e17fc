/*
 * Enumerates two kinds of external callable: methods and call signatures.
 */
package com.jetbrains.qodana.codegraph.external

enum class ExternalCallableKind {
    METHOD,
    CALL_SIGNATURE,
}
