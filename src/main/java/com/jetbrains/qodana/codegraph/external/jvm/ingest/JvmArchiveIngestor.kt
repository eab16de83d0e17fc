/*
 * Reads JVM archives (jars, jmods and ct.sym) and records each class that passes the access-flag
 * checks as an external type in a MutableUniverse, with its superclass and interfaces as parent
 * types. ingest sends each JVM source to parseArchive or parseCtSym by its kind. Both open the zip
 * and pass candidate entries to parseJvmClassBytes, and they report absent or failing archives
 * through the missing list rather than throwing. processedTypeSizes is shared across one ingest
 * call, so a type id seen again with the same byte size skips member collection.
 */
package com.jetbrains.qodana.codegraph.external.jvm.ingest

import com.jetbrains.qodana.codegraph.external.ExternalLangFamily
import com.jetbrains.qodana.codegraph.external.ExternalSymbolVisibility
import com.jetbrains.qodana.codegraph.external.ExternalTypeCore
import com.jetbrains.qodana.codegraph.external.JvmExternalConfig
import com.jetbrains.qodana.codegraph.external.TypeKind
import com.jetbrains.qodana.codegraph.external.common.ArtifactKey
import com.jetbrains.qodana.codegraph.external.common.ExternalSource
import com.jetbrains.qodana.codegraph.external.common.JvmMavenProvenance
import com.jetbrains.qodana.codegraph.external.common.MutableUniverse
import com.jetbrains.qodana.codegraph.external.common.StableHashService
import com.jetbrains.qodana.codegraph.external.common.isVisible
import java.util.Properties
import java.util.zip.ZipFile
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Opcodes

internal class JvmArchiveIngestor {
  /**
   * Maps a type id to the byte size of the first class file seen for it; putIfAbsent keeps that
   * first size.
   */
  private val processedTypeSizes = HashMap<Long, Int>()

  fun ingest(sources: List<ExternalSource>, universe: MutableUniverse, missing: MutableList<String>, config: JvmExternalConfig) {
    // Cleared on each call so that duplicate detection never carries over from an earlier ingest.
    processedTypeSizes.clear()
    // Sources of other language families are skipped, and a kind not listed in the when is ignored
    // without any report.
    sources
      .filter { it.langFamily == ExternalLangFamily.JVM }
      .forEach { source ->
      when (source.kind) {
        "classpath-jar", "maven-jar", "maven-resolver-jar", "gradle-jar", "gradle-tooling-jar", "jdk-jmod" -> parseArchive(source, universe, missing, config)
        "jdk-ct-sym" -> parseCtSym(source, universe, missing, config)
      }
    }
  }

  private fun parseCtSym(source: ExternalSource, universe: MutableUniverse, missing: MutableList<String>, config: JvmExternalConfig) {
    if (!source.path.toFile().exists()) {
      missing.add("ct.sym: missing ${source.path}")
      return
    }
    runCatching {
      ZipFile(source.path.toFile()).use { zip ->
        zip.entries().asSequence().filter { it.name.endsWith(".sig") }.forEach { entry ->
          val parts = entry.name.split('/')
          // Entries are split on '/' and the second segment is used as the module name, so
          // "A/java.base/java/lang/Object.sig" yields "java.base"; names with fewer than three
          // segments have no such segment and are skipped.
          if (parts.size < 3) return@forEach
          val moduleName = parts[1]
          val bytes = zip.getInputStream(entry).use { it.readBytes() }
          parseJvmClassBytes(bytes, moduleName, ArtifactKey(source.langFamily, source.path.toAbsolutePath().normalize()), universe = universe, config = config)
        }
      }
    }.onFailure { missing.add("ct.sym: ${source.path} (${it::class.simpleName ?: "error"})") }
  }

  private fun parseArchive(source: ExternalSource, universe: MutableUniverse, missing: MutableList<String>, config: JvmExternalConfig) {
    if (!source.path.toFile().exists()) {
      missing.add("${source.kind}: missing ${source.path}")
      return
    }
    runCatching {
      ZipFile(source.path.toFile()).use { zip ->
        val mavenProvenance = zip.verifiedMavenProvenance()
        zip.entries().asSequence().filter { !it.isDirectory }.forEach { entry ->
          val normalizedName = entry.name.removePrefix("classes/")
          if (normalizedName.endsWith("module-info.class") || normalizedName.endsWith("package-info.class")) return@forEach
          val bytes = zip.getInputStream(entry).use { it.readBytes() }
          parseJvmClassBytes(
            bytes,
            source.path.fileName.toString().substringBeforeLast('.'),
            ArtifactKey(source.langFamily, source.path.toAbsolutePath().normalize()),
            mavenProvenance,
            universe,
            config,
          )
        }
      }
    }.onFailure { missing.add("${source.kind}: ${source.path} (${it::class.simpleName ?: "error"})") }
  }

  private fun parseJvmClassBytes(bytes: ByteArray, moduleOrAssembly: String, artifactKey: ArtifactKey, jvmMavenProvenance: JvmMavenProvenance? = null, universe: MutableUniverse, config: JvmExternalConfig) {
    // A negative value means the access flags could not be read from the raw bytes
    val rawAccess = readClassAccessFlags(bytes)
    // If the raw read fails, only the module and synthetic checks after ClassReader apply, and the
    // visibility check is not made.
    if (rawAccess >= 0) {
      if ((rawAccess and Opcodes.ACC_MODULE) != 0 || (rawAccess and Opcodes.ACC_SYNTHETIC) != 0) return
      if (!isVisible(parseJvmVisibility(rawAccess))) return
    }
    // Bytes that ClassReader rejects, such as non-class resources, are dropped silently and are
    // not reported as missing.
    val classReader = runCatching { ClassReader(bytes) }.getOrNull() ?: return
    if ((classReader.access and Opcodes.ACC_MODULE) != 0 || (classReader.access and Opcodes.ACC_SYNTHETIC) != 0) return
    val internalClassName = classReader.className ?: return
    if (internalClassName.endsWith("/package-info") || internalClassName.endsWith("/module-info")) return
    val parsedClassSignature = parseJvmClassSignature(classReader.readClassSignature(), classReader.superName, classReader.interfaces)
    val typeFqn = jvmTypeFqn(internalClassName)
    val type = ExternalTypeCore(
      jvmTypeId(typeFqn, parsedClassSignature.typeParameters.size),
      ExternalLangFamily.JVM,
      typeFqn,
      typeFqn.substringAfterLast(':').substringAfterLast('.'),
      parsedClassSignature.typeParameters.size,
      moduleOrAssembly,
      parseJvmVisibility(classReader.access),
      parseJvmTypeKind(classReader.access),
    )
    val typeId = universe.upsertType(type, artifactKey)
    parsedClassSignature.superType?.let { superType ->
      val superFqn = superType.fqn ?: return@let
      // Only the reference to the supertype is known here, so the parent gets an empty module,
      // PUBLIC visibility, CLASS kind and no artifact key.
      val parent = ExternalTypeCore(jvmTypeId(superFqn, superType.genericArity), ExternalLangFamily.JVM, superFqn, superFqn.substringAfterLast(':').substringAfterLast('.'),
        superType.genericArity, "", ExternalSymbolVisibility.PUBLIC, TypeKind.CLASS)
      universe.addParent(typeId, universe.upsertType(parent))
    }
    parsedClassSignature.interfaceTypes.forEach { interfaceType ->
      val fqn = interfaceType.fqn ?: return@forEach
      val parent = ExternalTypeCore(jvmTypeId(fqn, interfaceType.genericArity), ExternalLangFamily.JVM, fqn, fqn.substringAfterLast(':').substringAfterLast('.'),
        interfaceType.genericArity, "", ExternalSymbolVisibility.PUBLIC, TypeKind.INTERFACE)
      universe.addParent(typeId, universe.upsertType(parent))
    }
    val previousSize = processedTypeSizes.putIfAbsent(typeId, bytes.size)
    // A repeat with the same size still upserts the type and its parents but skips member
    // collection; a different size collects members again.
    if (previousSize != null && previousSize == bytes.size) return
    JvmClassMemberCollector(typeFqn, typeId, artifactKey, universe, config.enableAccessorPropertySynthesis, parsedClassSignature.typeParameters).collect(classReader)
  }

  private fun ZipFile.verifiedMavenProvenance(): JvmMavenProvenance? {
    val pomProperties = entries().asSequence()
      .filter { !it.isDirectory && it.name.matches(Regex("META-INF/maven/[^/]+/[^/]+/pom\\.properties")) }
      .toList()
    if (pomProperties.isEmpty()) return null
    val provenances = pomProperties.map { entry ->
      val properties = Properties()
      val loaded = runCatching { getInputStream(entry).use(properties::load) }
      // This return exits verifiedMavenProvenance itself, so one unreadable properties file means
      // the archive has no provenance.
      if (loaded.isFailure) return null
      val groupId = properties.getProperty("groupId")?.trim().orEmpty()
      val artifactId = properties.getProperty("artifactId")?.trim().orEmpty()
      val version = properties.getProperty("version")?.trim().orEmpty()
      JvmMavenProvenance(groupId, artifactId, version).takeIf {
        groupId.isNotEmpty() && artifactId.isNotEmpty() && version.isNotEmpty()
      }
    }
    // Any file lacking groupId, artifactId or version also cancels provenance; after that,
    // provenance is set only when every file yields the same triple.
    if (provenances.any { it == null }) return null
    return provenances.filterNotNull().distinct().singleOrNull()
  }

  private fun jvmTypeId(fqn: String, genericArity: Int): Long {
    // The id depends only on the FQN and the generic arity, so the same class found in two
    // archives maps to one id.
    return StableHashService.hash64("EXT-T|JVM|$fqn|$genericArity")
  }

  private fun ClassReader.readClassSignature(): String? {
    var signature: String? = null
    // Only the class header is visited, and the skip flags keep ASM from parsing method bodies,
    // debug data and frames.
    accept(object : ClassVisitor(Opcodes.ASM9) {
      override fun visit(version: Int, access: Int, name: String?, signatureValue: String?, superName: String?, interfaces: Array<out String>?) {
        signature = signatureValue
      }
    }, ClassReader.SKIP_CODE or ClassReader.SKIP_DEBUG or ClassReader.SKIP_FRAMES)
    return signature
  }

}
