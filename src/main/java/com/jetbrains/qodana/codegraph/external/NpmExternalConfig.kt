/*
 * Holds npm external settings: node_modules directories, an optional tsconfig path, and standard
 * library inclusion; defaults leave directories empty, tsconfig null, and list four library files.
 */
package com.jetbrains.qodana.codegraph.external

import java.nio.file.Path

data class NpmExternalConfig(
    val nodeModulesDirs: List<Path> = emptyList(),
    val tsconfigPath: Path? = null,
    val includeTsStandardLib: Boolean = true,
    val defaultLibFiles: List<String> = listOf(
        "lib.es5.d.ts",
        "lib.dom.d.ts",
        "lib.es2015.core.d.ts",
        "lib.es2015.collection.d.ts",
    ),
)
