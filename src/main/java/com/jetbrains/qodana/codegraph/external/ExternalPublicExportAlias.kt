/*
 * Maps one public export, identified by module specifier and exported name, to an external symbol
 * id, with source path, export form and optional namespace and npm package details.
 */
package com.jetbrains.qodana.codegraph.external

data class ExternalPublicExportAlias(
    val moduleSpecifier: String,
    val exportedName: String,
    val targetExternalSymbolId: Long,
    val sourcePath: String,
    val namespace: String? = null,
    val exportForm: ExternalExportForm,
    val npmPackageName: String? = null,
    val npmPackageVersion: String? = null,
    val npmDeclarationPath: String? = null,
)
