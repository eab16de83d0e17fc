/*
 * Pairs an export's module specifier, name, source path and form with a diagnostic reason; here
 * the target symbol id may be null.
 */
package com.jetbrains.qodana.codegraph.external

data class ExternalPublicExportAliasDiagnostic(
    val moduleSpecifier: String,
    val exportedName: String,
    val sourcePath: String,
    val targetExternalSymbolId: Long? = null,
    val namespace: String? = null,
    val exportForm: ExternalExportForm,
    val reason: ExternalPublicExportAliasDiagnosticReason,
)
