/*
 * Tests the external-symbols cache and the manifest fingerprint that keys it, through the shared
 * extract and testConfig helpers. The first test repeats one extraction and then changes the
 * strategy, a descriptor, the cache folder and the cache switch in turn. The second checks that
 * the metadata file is rewritten on a cache hit. The third checks producer identity for a classes
 * folder and for jars. The last pins down which inputs move ManifestFingerprintService's result
 * and which leave it unchanged.
 */
package com.jetbrains.qodana.codegraph.external

import com.fasterxml.jackson.databind.JsonNode
import com.jetbrains.qodana.codegraph.external.cache.ManifestFingerprintService
import com.jetbrains.qodana.codegraph.external.cache.ProducerIdentityService
import com.jetbrains.qodana.codegraph.external.common.JsonSupport
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CacheJobsTest {
    @TempDir
    lateinit var root: Path

    /**
     * Only asmJar and no JDK APIs, so the metadata test below expects exactly one artifact.
     */
    private val jvm = JvmExternalConfig(classpathJars = listOf(asmJar), includeJdkApis = false)
    private val pom = "<project><modelVersion>4.0.0</modelVersion><groupId>a</groupId><artifactId>b</artifactId><version>1</version></project>"

    @Test
    fun `a second run hits the cache until a descriptor or the config changes`() {
        root.write("pom.xml", pom)
        val config = testConfig(ExternalSourceStrategy.HEURISTIC, jvm = jvm, cache = true)

        val first = extract(root, config)
        val second = extract(root, config)
        assertFalse(first.cacheHit)
        assertTrue(second.cacheHit)
        assertEquals(first.cacheKey, second.cacheKey)
        assertEquals(first.snapshot, second.snapshot)
        // A hit must report zero discovery and ingest time, because on the second result only
        // cacheLookupMs is zeroed. Every other field, counts and strategies included, must match
        // the first run.
        assertEquals(first.copy(cacheHit = true, cacheLookupMs = 0, discoveryMs = 0, storeIngestMs = 0), second.copy(cacheLookupMs = 0))
        // Without cacheDir, entries go under .repograph/cache/external in the project root and are
        // named by the cache key.
        assertTrue(Files.isRegularFile(root.resolve(".repograph/cache/external/${first.cacheKey}.json")))

        // The strategy name is part of the fingerprint, so changing only the strategy misses.
        assertFalse(extract(root, config.copy(sourceStrategy = ExternalSourceStrategy.AUTO)).cacheHit)
        // A new pom version changes the descriptor's hash, so the next run misses.
        root.write("pom.xml", pom.replace("<version>1", "<version>2"))
        assertFalse(extract(root, config).cacheHit)

        val cacheDir = root.resolve("elsewhere")
        val moved = extract(root, config.copy(cacheDir = cacheDir))
        assertTrue(Files.isRegularFile(cacheDir.resolve("${moved.cacheKey}.json")))

        val fresh = Files.createDirectories(root.resolve("fresh"))
        // With the cache off, nothing at all, not even a folder, is created in the project.
        extract(fresh, config.copy(cacheEnabled = false))
        assertEquals(emptyList<Path>(), Files.list(fresh).toList())
    }

    @Test
    fun `snapshot metadata has one entry per artifact, on a cache hit too`() {
        val metadata = root.resolve("out/meta.json")
        val config = testConfig(jvm = jvm, cache = true, metadata = metadata)
        extract(root, config)
        // Deleting the file first ensures the assertions read a file rewritten by the cache hit.
        Files.delete(metadata)

        assertTrue(extract(root, config).cacheHit)
        val entry: JsonNode = JsonSupport.mapper.readTree(metadata.toFile()).path("artifacts").single()
        assertEquals(asmJar.fileName.toString(), entry.path("name").asText())
        assertEquals("CLASSPATH_JAR" to "JVM", entry.path("kind").asText() to entry.path("langFamily").asText())
        assertEquals(listOf("classpath-jar"), entry.path("sources").map { it.asText() })
        assertEquals(listOf("jvm-heuristic"), entry.path("scopes").map { it.asText() })
        assertTrue(entry.path("fingerprint").asText().isNotBlank())
        assertTrue(entry.path("counts").path("types").asInt() > 0 && entry.path("counts").path("methods").asInt() > 0)
    }

    @Test
    fun `producer identity names the jar or classes folder it was loaded from`() {
        // With no jar passed, the identity describes a classes folder: artifact "classes", version
        // "development" and a "classes:" fingerprint. The first argument comes back as
        // snapshotSchemaVersion.
        val classes = ProducerIdentityService.current(7)
        assertEquals("classes" to 7, classes.artifact to classes.snapshotSchemaVersion)
        assertTrue(classes.contentFingerprint.startsWith("classes:"))
        assertEquals("development", classes.version)

        val jar = ProducerIdentityService.current(3, asmJar)
        assertEquals(asmJar.fileName.toString(), jar.artifact)
        assertTrue(jar.contentFingerprint.startsWith("jar:"))
        // Jars with different content must give different content fingerprints.
        assertNotEquals(jar.contentFingerprint, ProducerIdentityService.current(3, javaJar(root, root.resolve("w.jar"), widgetSources)).contentFingerprint)
    }

    @Test
    fun `the manifest fingerprint follows descriptors and configured files only`() {
        // Shadows the temp root with a nested bin/repo folder; every path written below is
        // relative to it.
        val root = root.resolve("bin/repo")
        val service = ManifestFingerprintService(1)
        // lib/a.jar does not exist yet, so its entry carries the missing-file fingerprint until
        // the jar is written further down.
        val config = testConfig(jvm = JvmExternalConfig(classpathJars = listOf(Path.of("lib/a.jar"))))
        fun fingerprint(c: ExternalSymbolsConfig = config) = service.build(root, c)
        root.write("build.gradle", "plugins {}\n")
        val base = fingerprint()

        assertEquals(base, fingerprint())
        assertEquals(base, ManifestFingerprintService(1).build(root, config.copy()))
        // None of these writes may move the fingerprint. A CRLF ending hashes like LF, README.md
        // is no descriptor, and the test expects target/pom.xml and the cache file to be ignored.
        root.write("build.gradle", "plugins {}\r\n")
        root.write("README.md", "text")
        root.write("target/pom.xml", pom)
        root.write(".repograph/cache/external/x.json", "{}")
        assertEquals(base, fingerprint())

        root.write("lib/a.jar", "jar bytes")
        val withJar = fingerprint()
        root.write("lib/a.jar", "other bytes")
        // Each entry changes one input against the previous state: the jar appearing, the jar's
        // bytes, the cache version, includeJdkApis, the strategy, a .NET package root, a new
        // csproj, and that csproj's content.
        val changes = listOf(
            withJar,
            fingerprint(),
            ManifestFingerprintService(2).build(root, config),
            fingerprint(config.copy(jvm = config.jvm.copy(includeJdkApis = false))),
            fingerprint(config.copy(sourceStrategy = ExternalSourceStrategy.HEURISTIC)),
            fingerprint(config.copy(dotnet = DotnetExternalConfig(packageRoots = listOf(Path.of("pkgs"))))),
            root.write("app/App.csproj", "<Project/>").let { fingerprint() },
            root.write("app/App.csproj", "<Project></Project>").let { fingerprint() },
        )
        // The eight changed fingerprints plus base must all differ, so the set must hold nine
        // values.
        assertEquals(changes.size + 1, (changes + base).toSet().size)
    }
}
