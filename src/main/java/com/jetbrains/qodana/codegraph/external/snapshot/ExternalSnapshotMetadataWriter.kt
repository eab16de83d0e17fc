/*
 * Writes snapshot metadata as indented JSON with properties and map keys sorted alphabetically, so
 * equal metadata yields identical files. The JSON goes to a sibling ".tmp" file that is then moved
 * over the target.
 */
package com.jetbrains.qodana.codegraph.external.snapshot

import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

internal object ExternalSnapshotMetadataWriter {
  private val prettyMapper: JsonMapper = JsonMapper.builder()
    .addModule(KotlinModule.Builder().build())
    .enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
    .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
    .enable(SerializationFeature.INDENT_OUTPUT)
    .build()

  // Any failure while writing is ignored.
  fun write(target: Path, metadata: ExternalSnapshotMetadata) {
    runCatching {
      // parent is null for a bare file name, and then no directories are created.
      target.parent?.let { Files.createDirectories(it) }
      // For "meta.json" this is "meta.json.tmp" in the same directory, which keeps the move within
      // one file system.
      val tempFile = target.resolveSibling("${target.fileName}.tmp")
      // TRUNCATE_EXISTING overwrites a temp file left by an earlier run.
      Files.newBufferedWriter(tempFile, Charsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE).use { writer ->
        prettyMapper.writeValue(writer, metadata)
      }
      // Retry without ATOMIC_MOVE if the atomic move fails.
      runCatching {
        // An atomic move means readers see either the old or the new file, never a partly written
        // one.
        Files.move(tempFile, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
      }.getOrElse {
        Files.move(tempFile, target, StandardCopyOption.REPLACE_EXISTING)
      }
    }
  }
}
