/*
 * Four visibility levels an external symbol can carry, from PUBLIC to PRIVATE.
 */
package com.jetbrains.qodana.codegraph.external

enum class ExternalSymbolVisibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE,
}
