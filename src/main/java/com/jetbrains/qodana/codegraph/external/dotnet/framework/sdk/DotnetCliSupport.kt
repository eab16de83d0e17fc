/*
 * Finds a .NET installation root and a runnable dotnet command, and collects reference-assembly
 * DLLs from that root's packs directory. resolveDotnetCommand builds on resolveDotnetRoot.
 * discoverSdkRefDlls takes a root, typically one found by resolveDotnetRoot, and an optional
 * version, and orders each pack's version directories with compareVersionNames. The only state is
 * the injected CommandRunner, which is consulted only when the root has no executable dotnet.
 */
package com.jetbrains.qodana.codegraph.external.dotnet.framework.sdk

import com.jetbrains.qodana.codegraph.external.CommandRunner
import com.jetbrains.qodana.codegraph.external.DotnetExternalConfig
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.isExecutable
import kotlin.io.path.isRegularFile
import kotlin.streams.asSequence

class DotnetCliSupport(
    private val commandRunner: CommandRunner,
) {
    /**
     * Checks the configured root, then DOTNET_ROOT, then DOTNET_HOME. A blank variable or a path
     * that is not an existing directory falls through to the next source, and null means none
     * qualified.
     */
    fun resolveDotnetRoot(config: DotnetExternalConfig): Path? {
        config.dotnetRoot?.let { configured ->
            val normalized = configured.toAbsolutePath().normalize()
            if (normalized.isDirectory()) return normalized
        }
        System.getenv("DOTNET_ROOT")?.takeIf { it.isNotBlank() }?.let { raw ->
            val normalized = Path.of(raw).toAbsolutePath().normalize()
            if (normalized.isDirectory()) return normalized
        }
        System.getenv("DOTNET_HOME")?.takeIf { it.isNotBlank() }?.let { raw ->
            val normalized = Path.of(raw).toAbsolutePath().normalize()
            if (normalized.isDirectory()) return normalized
        }
        return null
    }

    fun resolveDotnetCommand(config: DotnetExternalConfig): String? {
        val dotnetRoot = resolveDotnetRoot(config)
        // Only an executable named dotnet directly inside the root counts, so a root holding it
        // elsewhere falls back to the plain command name.
        val rootExecutable = dotnetRoot?.resolve("dotnet")
        if (rootExecutable != null && rootExecutable.isExecutable()) {
            return rootExecutable.toAbsolutePath().normalize().toString()
        }
        // The bare name is returned only when the command runner reports it exists; otherwise the
        // caller gets null.
        return if (commandRunner.commandExists("dotnet")) "dotnet" else null
    }

    fun discoverSdkRefDlls(dotnetRoot: Path, version: String?): List<Path> {
        val packsDir = dotnetRoot.resolve("packs")
        if (!packsDir.isDirectory()) return emptyList()

        // The set drops a DLL path reached twice. Pack directories can nest within the walk depth,
        // so one ref tree may be visited more than once.
        val out = LinkedHashSet<Path>()
        // A depth of 4 below packs bounds where pack directories are looked for. Only names shaped
        // like Microsoft.*.Ref qualify.
        Files.walk(packsDir, 4)
            .use { stream ->
                stream
                    .asSequence()
                    .filter { it.isDirectory() }
                    .filter {
                        val name = it.fileName.toString()
                        name.startsWith("Microsoft.") && name.endsWith(".Ref")
                    }
                    .sortedBy { it.toString() }
                    .forEach { packDir ->
                        val versionDirs =
                            Files.list(packDir).use { entries ->
                                entries
                                    .asSequence()
                                    .filter { it.isDirectory() }
                                    .sortedWith { a, b -> compareVersionNames(a.fileName.toString(), b.fileName.toString()) }
                                    .toList()
                            }
                        // A requested version matches exactly or as a prefix; otherwise take the latest one
                        val selected =
                            if (!version.isNullOrBlank()) {
                                // The dot after the version keeps "8.0" matching "8.0.11" but not
                                // "8.01". Every matching directory is kept, not just the newest.
                                versionDirs.filter { dir ->
                                    val versionName = dir.fileName.toString()
                                    versionName == version || versionName.startsWith("$version.")
                                }
                            } else {
                                // With no version, only the latest version directory is taken.
                                versionDirs.takeLast(1)
                            }
                        selected.forEach { versionDir ->
                            val refDir = versionDir.resolve("ref")
                            // Version directories without a ref subdirectory add nothing.
                            if (!refDir.isDirectory()) return@forEach
                            // There is no depth limit inside ref, so DLLs in any nested folder are
                            // collected.
                            Files.walk(refDir)
                                .use { refStream ->
                                    refStream
                                        .asSequence()
                                        .filter { it.isRegularFile() && it.extension.equals("dll", ignoreCase = true) }
                                        .forEach { out.add(it) }
                                }
                        }
                    }
            }
        // Sorting by path string makes the result independent of filesystem walk order.
        return out.sortedBy { it.toString() }
    }

    // Dotted parts compare as numbers where both are numbers, so "10.0.0" comes after "9.0.1".
    private fun compareVersionNames(left: String, right: String): Int {
        val leftParts = left.split('.')
        val rightParts = right.split('.')
        // Only the shared leading parts are compared. For "8.0" against "8.0.1" they tie, so the
        // shorter name sorts first.
        for (i in 0 until minOf(leftParts.size, rightParts.size)) {
            val leftNumber = leftParts[i].toIntOrNull()
            val rightNumber = rightParts[i].toIntOrNull()
            // If either part is not an integer, the two parts compare as plain strings.
            val order = if (leftNumber != null && rightNumber != null) leftNumber.compareTo(rightNumber) else leftParts[i].compareTo(rightParts[i])
            if (order != 0) return order
        }
        return leftParts.size.compareTo(rightParts.size)
    }
}
