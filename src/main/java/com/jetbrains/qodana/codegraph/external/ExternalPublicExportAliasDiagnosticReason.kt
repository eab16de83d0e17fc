/*
 * Names three diagnostic reasons: unresolved or ambiguous export-equals, or ambiguous public
 * export.
 */
package com.jetbrains.qodana.codegraph.external

enum class ExternalPublicExportAliasDiagnosticReason {
    UNRESOLVED_EXPORT_EQUALS,
    AMBIGUOUS_EXPORT_EQUALS,
    AMBIGUOUS_PUBLIC_EXPORT,
}
