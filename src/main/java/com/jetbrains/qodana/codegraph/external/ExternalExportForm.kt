/*
 * Enumerates the four forms an external export can take.
 */
package com.jetbrains.qodana.codegraph.external

enum class ExternalExportForm {
    NAMED,
    DEFAULT,
    EXPORT_EQUALS,
    NAMESPACE_MEMBER,
}
