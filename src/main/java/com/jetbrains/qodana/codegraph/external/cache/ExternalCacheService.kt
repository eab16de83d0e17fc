/*
 * Stores indexing results as versioned JSON cache files and reads them back. resolveCacheFile
 * picks the path. load returns a bundle only when the file parses and its version equals this
 * service's version. write serializes to a temp file and then moves it into place. Neither load
 * nor write lets an exception escape: load returns null and write drops the failure.
 */
package com.jetbrains.qodana.codegraph.external.cache

import com.jetbrains.qodana.codegraph.external.ExternalIndexingResult
import com.jetbrains.qodana.codegraph.external.common.ExternalCacheBundle
import com.jetbrains.qodana.codegraph.external.common.JsonSupport
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

class ExternalCacheService(
    private val version: Int,
) {
    fun resolveCacheFile(projectRoot: Path, cacheDir: Path?, cacheKey: String): Path {
        // An explicit cacheDir is made absolute and normalized. Otherwise the default lies under
        // projectRoot, so key abc gives .repograph/cache/external/abc.json.
        val resolvedCacheDir = cacheDir
            ?.toAbsolutePath()
            ?.normalize()
            ?: projectRoot.resolve(".repograph").resolve("cache").resolve("external")
        return resolvedCacheDir.resolve("$cacheKey.json")
    }

    fun load(cacheFile: Path): ExternalCacheBundle? {
        if (!Files.isRegularFile(cacheFile)) {
            return null
        }
        // Unreadable or malformed JSON is treated as a cache miss rather than an error.
        val bundle = runCatching {
            Files.newBufferedReader(cacheFile).use { reader ->
                JsonSupport.mapper.readValue(reader, ExternalCacheBundle::class.java)
            }
        }.getOrNull() ?: return null
        // A bundle whose version differs is ignored, so changing version invalidates files written
        // earlier.
        return bundle.takeIf { it.version == version }
    }

    fun write(cacheFile: Path, result: ExternalIndexingResult) {
        // Any failure, including directory creation, is swallowed here.
        runCatching {
            Files.createDirectories(cacheFile.parent)
            // Writing a sibling .tmp first means the cache file is replaced only after the full
            // JSON has been written.
            val tempFile = cacheFile.resolveSibling("${cacheFile.fileName}.tmp")
            Files.newBufferedWriter(
                tempFile,
                Charsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE,
            ).use { writer ->
                JsonSupport.mapper.writeValue(writer, ExternalCacheBundle(version, result))
            }
            // Retry without ATOMIC_MOVE if the atomic move fails.
            runCatching {
                Files.move(tempFile, cacheFile, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            }.getOrElse {
                Files.move(tempFile, cacheFile, StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }
}
