/*
 * Top-level helpers that map npm import specifiers to package names and candidate declaration
 * files, express paths relative to a project root, and decide which jars, manifests and folders to
 * keep. Most path helpers normalize both the root and the candidate to absolute paths before
 * comparing them, so relative inputs resolve against the working directory. fileFingerprint
 * combines portablePathIdentity with a content hash, so a file keeps its fingerprint across
 * checkouts at different locations.
 */
package com.jetbrains.qodana.codegraph.external.common

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.stream.Stream
import kotlin.streams.asStream

fun npmPackageImportSpecifier(specifier: String): NpmPackageImportSpecifier? {
    val parts = specifier.split('/').filter { it.isNotEmpty() }
    // A leading '@' marks a scoped package spanning two segments: "@types/node/fs" gives
    // "@types/node" with subpath "fs", "lodash" gives subpath null, and a bare "@types" returns
    // null.
    val packageSegmentCount = if (specifier.startsWith('@')) 2 else 1
    if (parts.size < packageSegmentCount) return null
    val packageName = parts.take(packageSegmentCount).joinToString("/")
    val subpath = parts.drop(packageSegmentCount).joinToString("/").takeIf(String::isNotEmpty)
    return NpmPackageImportSpecifier(packageName, subpath)
}

fun npmDeclarationPaths(specifier: String): List<String> {
    if (specifier.endsWith(".d.ts") || specifier.endsWith(".d.mts") || specifier.endsWith(".d.cts")) return listOf(specifier)
    val declarationPath = when {
        specifier.endsWith(".mjs") -> specifier.removeSuffix(".mjs") + ".d.mts"
        specifier.endsWith(".cjs") -> specifier.removeSuffix(".cjs") + ".d.cts"
        else -> specifier.removeSuffix(".js").removeSuffix(".jsx") + ".d.ts"
    }
    // The folder candidates reuse the whole specifier, extension included: "pkg/x.js" yields
    // "pkg/x.d.ts" and then "pkg/x.js/index.d.ts" and its variants.
    val directory = specifier.trimEnd('/')
    return listOf(
        declarationPath,
        "$directory/index.d.ts",
        "$directory/index.d.mts",
        "$directory/index.d.cts",
    ).distinct()
}

/**
 * Integer division truncates, so 1_999_999 elapsed nanoseconds report as 1 ms.
 */
fun elapsedMs(startNanos: Long): Long = (System.nanoTime() - startNanos) / 1_000_000

fun resolvePath(projectRoot: Path, path: Path): Path =
    if (path.isAbsolute) path.toAbsolutePath().normalize()
    else projectRoot.resolve(path).toAbsolutePath().normalize()

fun normalizeConfiguredPath(projectRoot: Path, path: Path): Path =
    if (path.isAbsolute) path.toAbsolutePath().normalize()
    else projectRoot.resolve(path).toAbsolutePath().normalize()

fun portablePathIdentity(projectRoot: Path, path: Path): String {
    val absolutePath = path.toAbsolutePath().normalize()
    val root = projectRoot.toAbsolutePath().normalize()
    // Path.startsWith compares whole name components, so "/proj2/A.kt" is not under "/proj". A
    // file under the root gives e.g. "repo:src/A.kt", and the root itself gives "repo:".
    return if (absolutePath.startsWith(root)) {
        "repo:" + root.relativize(absolutePath).toString().replace('\\', '/')
    } else {
        "name:${absolutePath.fileName?.toString().orEmpty()}"
    }
}

fun isWithin(projectRoot: Path, candidate: Path): Boolean {
    val root = projectRoot.toAbsolutePath().normalize()
    val absoluteCandidate = candidate.toAbsolutePath().normalize()
    return absoluteCandidate.startsWith(root)
}

fun shouldIncludeResolvedDependencyJar(projectRoot: Path, candidate: Path): Boolean {
    // Directories and missing paths are rejected before the location checks.
    if (!Files.isRegularFile(candidate)) return false
    if (!isWithin(projectRoot, candidate)) return true
    val relative = "/" + runCatching {
        projectRoot.toAbsolutePath().normalize().relativize(candidate.toAbsolutePath().normalize()).toString().replace('\\', '/')
    }.getOrDefault("")
    // Jars outside the project are always kept. Inside it, a jar is dropped only if its
    // root-relative path, led by '/', contains a "/build/" or "/target/" segment, top-level ones
    // included. If relativizing fails, "/" matches neither marker and the jar is kept.
    return "/build/" !in relative && "/target/" !in relative
}

fun npmPackageDirectory(path: Path): Path? {
    val absolutePath = path.toAbsolutePath().normalize()
    // The search starts at the parent and walks upward, so the nearest node_modules ancestor wins:
    // "/a/node_modules/@s/p/lib/x.js" gives "/a/node_modules/@s/p".
    val nodeModulesPath = generateSequence(absolutePath.parent) { it.parent }
        .firstOrNull { it.fileName?.toString() == "node_modules" }
        ?: return null
    val relative = nodeModulesPath.relativize(absolutePath)
    if (relative.nameCount == 0) return null
    val firstPart = relative.getName(0).toString()
    // Scoped packages (@scope/name) span two path segments
    return if (firstPart.startsWith("@") && relative.nameCount >= 2) {
        nodeModulesPath.resolve(firstPart).resolve(relative.getName(1))
    } else {
        nodeModulesPath.resolve(firstPart)
    }
}

fun shouldSkipManifestPath(projectRoot: Path, path: Path): Boolean {
    // Only the path below the project root is checked, so a checkout under ".../bin/" still counts.
    val normalized = "/" + projectRoot.toAbsolutePath().normalize().relativize(path.toAbsolutePath().normalize()).toString().replace('\\', '/')
    val forbiddenMarkers = listOf(
        "/.git/",
        "/.gradle/",
        "/.repograph/",
        "/build/",
        "/target/",
        "/out/",
        "/node_modules/",
        "/dist/",
        "/bin/",
        "/obj/",
        "/artifacts/",
    )
    // Markers need a slash on both sides, so "/src/build.gradle" passes while "/app/build/x.json"
    // is skipped.
    return forbiddenMarkers.any(normalized::contains)
}

/**
 * The paths under [root], lazily and in the order Files.walk gives them, except that a folder that
 * cannot be read is handed to [onUnreadable] and its contents skipped instead of ending the walk.
 */
fun walkReadable(root: Path, onUnreadable: (Path) -> Unit = {}): Stream<Path> {
    fun walk(path: Path): Sequence<Path> = sequence {
        yield(path)
        // NOFOLLOW_LINKS keeps symlinked folders from being descended into, so link cycles cannot
        // loop the walk.
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            // Listing is eager and closed by use. A failure is reported through onUnreadable, and
            // the folder's own path has already been yielded.
            val children = runCatching { Files.list(path).use { it.toList() } }.getOrElse { onUnreadable(path); emptyList() }
            // The walk is recursive and depth-first, so each folder comes before its contents.
            for (child in children) yieldAll(walk(child))
        }
    }
    return walk(root).asStream()
}

fun fileFingerprint(projectRoot: Path, path: Path): String =
    runCatching {
        val absolutePath = path.toAbsolutePath().normalize()
        val portableIdentity = portablePathIdentity(projectRoot, absolutePath)
        StableHashService.hash64String(portableIdentity + "|" + StableHashService.hashFileContent64String(absolutePath))
    }.getOrDefault("0")
