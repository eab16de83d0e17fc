/*
 * Computes SHA-256 over bytes, strings, files and directory trees and keeps only the first 8
 * digest bytes as a 64-bit value. Files are streamed into the digest in buffered chunks, and
 * directories feed each regular file's path and content into one shared digest. The file and tree
 * hashes are returned as unsigned decimal text.
 */
package com.jetbrains.qodana.codegraph.external.common

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/**
 * Deterministic 64-bit hashes of bytes, strings, files and directory trees.
 *
 * Each hash is the first 8 bytes of a SHA-256 digest, read as an unsigned big-endian number.
 */
object StableHashService {
    fun hash64(value: ByteArray): Long {
        val digest = MessageDigest.getInstance("SHA-256").digest(value)
        // The 8 bytes become 16 hex digits parsed as unsigned; toLong keeps the bits, so a first
        // byte of 0x80 or more gives a negative Long.
        return digest.take(8).joinToString(separator = "") { "%02x".format(it) }.toULong(radix = 16).toLong()
    }

    fun hash64(value: String): Long = hash64(value.toByteArray(Charsets.UTF_8))

    /**
     * Decimal text of the signed Long, so it can start with a minus sign.
     */
    fun hash64String(value: String): String = hash64(value).toString()

    fun hash64String(value: ByteArray): String = hash64(value).toString()

    fun hashFileContent64String(path: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        updateWithFileContent(digest, path)
        return digest.hashDigest64String()
    }

    fun hashDirectoryContent64String(root: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Sorting by the slash-separated path makes the result independent of walk order and
        // platform separator.
        Files.walk(root).use { paths ->
            paths
                .filter(Files::isRegularFile)
                .map(root::relativize)
                .sorted(compareBy { it.portableRelativePath() })
                .forEach { relativePath ->
                    // Each entry is its relative path and its content, each followed by a zero byte.
                    digest.update(relativePath.portableRelativePath().toByteArray(Charsets.UTF_8))
                    // The zero byte keeps path "a" with content "bc" distinct from path "ab" with
                    // content "c".
                    digest.update(0)
                    updateWithFileContent(digest, root.resolve(relativePath))
                    digest.update(0)
                }
        }
        return digest.hashDigest64String()
    }

    fun hashTextFileContent64String(path: Path): String {
        val charset = Charsets.UTF_8
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newBufferedReader(path, charset).use { reader ->
            reader.lineSequence().forEach { line ->
                digest.update(line.toByteArray(charset))
                // Lines are re-joined with "\n", so CRLF and LF files hash alike and a trailing
                // newline makes no difference.
                digest.update("\n".toByteArray(charset))
            }
        }
        return digest.digest()
            .take(8)
            .joinToString(separator = "") { "%02x".format(it) }
            .toULong(radix = 16)
            .toString()
    }

    private fun updateWithFileContent(
        digest: MessageDigest,
        path: Path,
    ) {
        Files.newInputStream(path).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 only at end of stream.
                if (read < 0) {
                    break
                }
                digest.update(buffer, 0, read)
            }
        }
    }

    /**
     * Parsed as unsigned, this text is never negative.
     */
    private fun MessageDigest.hashDigest64String(): String =
        digest()
            .take(8)
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
            .toULong(radix = 16)
            .toString()

    private fun Path.portableRelativePath(): String = toString().replace('\\', '/')
}
