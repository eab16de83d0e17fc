package com.jetbrains.qodana.codegraph.external.dotnet.ingest

import com.jetbrains.qodana.codegraph.external.common.StableHashService
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Copies the dotnet-symbol-dump tool bundled in the jar's resources into a cache folder, so the
 * dotnet host can run it from the filesystem.
 */
internal object EmbeddedDotnetToolResources {
    private const val RESOURCE_DIR = "dotnet-symbol-dump"
    private val TOOL_FILES = listOf("dotnet-symbol-dump.dll")

    /**
     * Returns the folder holding the tool, or null when the resources hold no tool. The folder is
     * named after the content hash, so a changed tool lands in a new folder.
     */
    fun extractToCacheDir(anchor: Class<*>): Path? = runCatching {
        val contents = TOOL_FILES.associateWith { name ->
            anchor.classLoader?.getResourceAsStream("$RESOURCE_DIR/$name")?.use { it.readBytes() }
                ?: return null
        }
        val hash = StableHashService.hash64String(contents.values.fold(ByteArray(0)) { acc, bytes -> acc + bytes })
        val dir = Path.of(System.getProperty("java.io.tmpdir"), "codegraph-external-$RESOURCE_DIR", hash)
        Files.createDirectories(dir)
        for ((name, bytes) in contents) {
            val target = dir.resolve(name)
            if (Files.isRegularFile(target) && Files.size(target) == bytes.size.toLong()) continue
            val temp = Files.createTempFile(dir, name, ".tmp")
            Files.write(temp, bytes)
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
        }
        dir
    }.getOrNull()
}
