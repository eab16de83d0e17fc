package com.jetbrains.qodana.codegraph.external.npm.ingest

import com.jetbrains.qodana.codegraph.external.ExternalExportForm
import com.jetbrains.qodana.codegraph.external.TypeHint
import java.nio.file.Path

// This file is an excerpt of TsDeclarationIngestor. It holds the small private value
// holders used while ingesting TypeScript declaration files: parsed parameter lists,
// pending export and alias records, and pending parent links.
// Members used here but declared in other parts of the class:
//   class IngestContext
internal class TsDeclarationIngestor(
    private val storage: ExternalCodeStorage,
) {
    /**
     * As a data class, records with equal fields are equal, so duplicates collapse in sets or as
     * map keys.
     */
    private data class PendingParent(
        val childId: Long,
        val name: String,
        val arity: Int,
        val context: IngestContext,
    )

    private data class PendingExportEquals(
        val context: IngestContext,
        val localName: String,
    )

    private data class PendingPublicExportAlias(
        val context: IngestContext,
        val exportedName: String,
        val localName: String,
        val targetPath: Path,
        val exportForm: ExternalExportForm,
    )

    private data class PendingStarExport(
        val context: IngestContext,
        val targetPath: Path,
    )

    /**
     * This holds no IngestContext, only strings and a symbol id, and its source path is a String
     * rather than a Path.
     */
    private data class PendingNamespaceMemberAlias(
        val moduleSpecifier: String,
        val namespace: String,
        val exportedName: String,
        val targetExternalSymbolId: Long,
        val sourcePath: String,
    )

    /**
     * Nothing here ties requiredParams or totalParams to the size of any of the lists.
     */
    private data class ParsedParams(
        val paramTypes: List<TypeHint>,
        val declarationShapes: List<String>,
        val paramNames: List<String>,
        val requiredParams: Int,
        val totalParams: Int,
        val hasVarargs: Boolean,
    )
}
