/*
 * Finds the jar files an IDEA project's modules depend on by reading the project's XML metadata.
 * discoverProjectLibraryJars first loads named project libraries from .idea/libraries, then walks
 * the tree for .iml module files. For each orderEntry in a module file, it adds either the jars of
 * the referenced project library or the module library's own roots. Both paths go through
 * collectLibraryRoots, which expands each CLASSES root URL and keeps only existing .jar files. XML
 * that fails to parse is noted in the caller's missing list and skipped, so discovery carries on.
 */
package com.jetbrains.qodana.codegraph.external.jvm.discovery

import com.jetbrains.qodana.codegraph.external.common.resolvePath
import com.jetbrains.qodana.codegraph.external.common.shouldSkipManifestPath
import com.jetbrains.qodana.codegraph.external.common.walkReadable
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.extension
import kotlin.streams.asSequence
import org.w3c.dom.Document
import org.w3c.dom.Element

internal class IdeaJvmSourceProvider {
  /**
   * Jars are deduplicated in a linked set and then sorted by path string, so the result does not
   * depend on walk order. A root that is not a directory yields an empty list.
   */
  fun discoverProjectLibraryJars(projectRoot: Path, missing: MutableList<String>): List<Path> {
    if (!Files.isDirectory(projectRoot)) return emptyList()

    val projectLibrariesByName = loadProjectLibraries(projectRoot, missing)
    val jars = linkedSetOf<Path>()

    walkReadable(projectRoot).use { walk ->
      walk
        .asSequence()
        .filter { Files.isRegularFile(it) }
        .filterNot { shouldSkipManifestPath(projectRoot, it) }
        .filter { it.fileName.toString().endsWith(".iml", ignoreCase = true) }
        .map { it.toAbsolutePath().normalize() }
        .sortedBy { it.toString() }
        .forEach { imlPath ->
          val doc = parseXml(imlPath, missing) ?: return@forEach
          // Only a root-level path has no parent. Falling back to projectRoot keeps $MODULE_DIR$
          // expandable.
          val moduleDir = imlPath.parent ?: projectRoot
          val orderEntries = doc.getElementsByTagName("orderEntry")
          for (index in 0 until orderEntries.length) {
            val orderEntry = orderEntries.item(index) as? Element ?: continue
            when (orderEntry.getAttribute("type")) {
              "library" -> {
                // Entries with any other level are skipped, because only project-level definitions
                // were loaded into the map.
                if (!orderEntry.getAttribute("level").equals("project", ignoreCase = true)) {
                  continue
                }
                val name = orderEntry.getAttribute("name").trim()
                if (name.isBlank()) continue
                // A name with no loaded definition adds nothing.
                projectLibrariesByName[name]?.let { jars.addAll(it) }
              }
              "module-library" -> {
                jars.addAll(collectLibraryRoots(orderEntry, projectRoot, moduleDir))
              }
            }
          }
        }
    }

    return jars.sortedBy { it.toString() }
  }

  /**
   * Maps each library name to its jar roots. projectRoot is passed as the module directory, so
   * $MODULE_DIR$ in a project library expands to the project root. Files are read in sorted order,
   * so when two files define the same name, the one with the later path wins.
   */
  private fun loadProjectLibraries(projectRoot: Path, missing: MutableList<String>): Map<String, List<Path>> {
    val librariesDir = projectRoot.resolve(".idea").resolve("libraries")
    if (!Files.isDirectory(librariesDir)) return emptyMap()

    val out = linkedMapOf<String, List<Path>>()
    Files.list(librariesDir).use { stream ->
      stream
        .asSequence()
        .filter { Files.isRegularFile(it) }
        .filter { it.extension.equals("xml", ignoreCase = true) }
        .map { it.toAbsolutePath().normalize() }
        .sortedBy { it.toString() }
        .forEach { xml ->
          val doc = parseXml(xml, missing) ?: return@forEach
          val libraries = doc.getElementsByTagName("library")
          for (index in 0 until libraries.length) {
            val library = libraries.item(index) as? Element ?: continue
            val name = library.getAttribute("name").trim()
            if (name.isBlank()) continue
            out[name] = collectLibraryRoots(library, projectRoot, projectRoot)
          }
        }
    }
    return out.toSortedMap()
  }

  private fun collectLibraryRoots(libraryElement: Element, projectRoot: Path, moduleDir: Path): List<Path> {
    val out = linkedSetOf<Path>()
    val classesList = libraryElement.getElementsByTagName("CLASSES")
    for (i in 0 until classesList.length) {
      val classes = classesList.item(i) as? Element ?: continue
      val roots = classes.getElementsByTagName("root")
      for (j in 0 until roots.length) {
        val root = roots.item(j) as? Element ?: continue
        val rootUrl = root.getAttribute("url")
        val resolved = resolveIdeaUrl(projectRoot, moduleDir, rootUrl) ?: continue
        // Missing paths and directories are dropped. Of the remaining files, only those with a
        // .jar extension are kept.
        if (!Files.isRegularFile(resolved)) continue
        if (resolved.extension.equals("jar", ignoreCase = true)) {
          out.add(resolved)
        }
      }
    }
    return out.toList()
  }

  // Expands IDEA path macros; URLs with unknown macros left over are skipped.
  private fun resolveIdeaUrl(projectRoot: Path, moduleDir: Path, url: String): Path? {
    if (url.isBlank()) return null

    // Decoding runs before prefix matching. A '+' stays a plus, and a '%' that starts no escape
    // leaves the URL as written.
    val decoded = runCatching { URLDecoder.decode(url.trim().replace("+", "%2B"), StandardCharsets.UTF_8) }.getOrDefault(url.trim())
    val rawPath = when {
      decoded.startsWith("jar://") -> decoded.removePrefix("jar://").substringBefore('!')
      decoded.startsWith("file://") -> decoded.removePrefix("file://").substringBefore('!')
      else -> decoded.substringBefore('!')
    }

    val expanded = rawPath
      .replace("\$PROJECT_DIR\$", projectRoot.toAbsolutePath().normalize().toString())
      .replace("\$MODULE_DIR\$", moduleDir.toAbsolutePath().normalize().toString())
      .replace("\$USER_HOME\$", Path.of(System.getProperty("user.home") ?: "").toAbsolutePath().normalize().toString())
      .replace("\$MAVEN_REPOSITORY\$", resolveMavenRepository().toString())

    if (expanded.contains('$')) return null
    // A string that is not a valid path gives null instead of throwing.
    return runCatching { Path.of(expanded) }.getOrNull()?.let { resolvePath(projectRoot, it) }
  }

  private fun resolveMavenRepository(): Path {
    // A non-blank maven.repo.local system property overrides the default .m2/repository under the
    // user home.
    val configured = System.getProperty("maven.repo.local")?.takeIf { it.isNotBlank() }
    if (configured != null) return Path.of(configured).toAbsolutePath().normalize()
    return Path.of(System.getProperty("user.home") ?: "").resolve(".m2").resolve("repository").toAbsolutePath().normalize()
  }

  /**
   * On failure, the entry records the file path and the exception's class name, not its message.
   */
  private fun parseXml(path: Path, missing: MutableList<String>): Document? = runCatching {
    documentBuilderFactory().newDocumentBuilder().parse(path.toFile()).also { it.documentElement?.normalize() }
  }.getOrElse { t ->
    missing += "idea.xml: ${path.toAbsolutePath().normalize()} (${t::class.simpleName ?: "error"})"
    null
  }

  // Parser hardened against DOCTYPE and external entity resolution.
  private fun documentBuilderFactory(): DocumentBuilderFactory =
    DocumentBuilderFactory.newInstance().apply {
      isNamespaceAware = false
      isExpandEntityReferences = false
      setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
      setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
      setFeature("http://xml.org/sax/features/external-general-entities", false)
      setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    }
}
