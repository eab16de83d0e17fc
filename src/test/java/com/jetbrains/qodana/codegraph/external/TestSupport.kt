/*
 * Shared fixtures for the external-symbol tests: a config builder whose defaults switch off JDK
 * APIs, .NET SDK refs and the cache, a wrapper over ExternalArtifactExtractor, and builders that
 * compile Java into a jar with javac or C# into a dll with mcs. Snapshot helpers pick types,
 * methods, properties and scope chains out of the extraction result by name or owner.
 * widgetSources is a sample Java package for those tests.
 */
package com.jetbrains.qodana.codegraph.external

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.tools.ToolProvider
import kotlin.io.path.createDirectories
import kotlin.io.path.readBytes
import kotlin.io.path.writeText
import org.objectweb.asm.ClassReader

/** The ASM jar the build already downloaded, as a real dependency to extract. */
val asmJar: Path = Path.of(ClassReader::class.java.protectionDomain.codeSource.location.toURI())

/**
 * Resolved against the working directory once; dotnetRoot embeds this absolute path in its script.
 */
val stubs: Path = Path.of("stubs").toAbsolutePath()

/** A config that reads only what a test names: no JDK, no .NET SDK, no cache. */
fun testConfig(
    strategy: ExternalSourceStrategy = ExternalSourceStrategy.AUTO,
    jvm: JvmExternalConfig = JvmExternalConfig(includeJdkApis = false),
    dotnet: DotnetExternalConfig = DotnetExternalConfig(includeSdkRefs = false),
    cache: Boolean = false,
    cacheDir: Path? = null,
    metadata: Path? = null,
) = ExternalSymbolsConfig(true, strategy, jvm, dotnet, cache, cacheDir, metadata)

fun extract(root: Path, config: ExternalSymbolsConfig) = ExternalArtifactExtractor().extract(root, config)

/**
 * Creates parent directories first and returns the file written, so calls can be chained.
 */
fun Path.write(relative: String, text: String): Path =
    resolve(relative).also { it.parent.createDirectories(); it.writeText(text) }

/** Compiles Java sources with parameter names kept and packs the classes under [entryPrefix], after [header]. */
fun javaJar(dir: Path, jar: Path, sources: Map<String, String>, entryPrefix: String = "", header: ByteArray = ByteArray(0)): Path {
    // Sources and classes go under directories named after the jar, so several jars built in one
    // directory do not mix.
    val src = dir.resolve("src-" + jar.fileName)
    val out = dir.resolve("out-" + jar.fileName).createDirectories()
    val files = sources.map { (name, text) -> src.write(name, text).toString() }
    // Null streams make javac use the standard streams; -parameters keeps parameter names in the
    // class files, and status 0 means success.
    val status = ToolProvider.getSystemJavaCompiler().run(null, null, null, *(listOf("-parameters", "-d", out.toString()) + files).toTypedArray())
    check(status == 0) { "javac failed" }
    val bytes = ByteArrayOutputStream()
    ZipOutputStream(bytes).use { zip ->
        Files.walk(out).filter { Files.isRegularFile(it) }.sorted().forEach { file ->
            zip.putNextEntry(ZipEntry(entryPrefix + out.relativize(file).toString().replace('\\', '/')))
            zip.write(file.readBytes())
            zip.closeEntry()
        }
    }
    jar.parent.createDirectories()
    // The header bytes precede the zip data, so a test can build a file with leading bytes ahead
    // of the archive; the default empty header gives a plain jar.
    Files.write(jar, header + bytes.toByteArray())
    return jar
}

/** Compiles a C# library with Mono's mcs. */
fun csharpDll(source: Path, dll: Path): Path {
    dll.parent.createDirectories()
    // inheritIO sends compiler output to the test console; a nonzero exit fails the check.
    val process = ProcessBuilder("mcs", "-nologo", "-target:library", "-out:$dll", source.toString()).inheritIO().start()
    check(process.waitFor() == 0) { "mcs failed" }
    return dll
}

/** A dotnet root whose `dotnet` runs the stand-in. */
fun dotnetRoot(dir: Path): Path {
    // The script passes all its arguments to the dotnet file in the stubs directory and is made
    // executable so the root can run it.
    val script = dir.write("dotnet", "#!/bin/sh\nexec '${stubs.resolve("dotnet")}' \"\$@\"\n")
    script.toFile().setExecutable(true)
    return dir
}

/** Readable name of a type, e.g. java:java.util:Map becomes java.util.Map. */
fun ExternalSnapshot.type(name: String): ExternalTypeCore =
    typesById.values.single { it.fqn.substringAfter(':').replace(':', '.').trimStart('.') == name }

fun ExternalSnapshot.methods(owner: ExternalTypeCore) = methodsById.values.filter { it.first.ownerTypeId == owner.id }

/**
 * single throws when the name is missing or overloaded, so this suits unique method names only.
 */
fun ExternalSnapshot.method(owner: ExternalTypeCore, name: String) = methods(owner).single { it.first.name == name }

fun ExternalSnapshot.properties(owner: ExternalTypeCore) = propertiesById.values.filter { it.first.ownerTypeId == owner.id }

/** Scope names from the artifact's bound scope up to the repository. */
fun ExternalSnapshot.scopeChain(artifact: ExternalArtifact): List<List<String>> =
    artifactScopeBindings.filter { it.artifactId == artifact.id }.map { binding ->
        generateSequence(scopesById[binding.scopeId]) { scope -> scope.parentScopeId?.let { scopesById[it] } }
            .map { "${it.kind}:${it.name}" }.toList().reversed()
    }

/**
 * Widget has a bounded type parameter, a superclass and an interface, a static constant,
 * protected, private and package-private members, a constructor, a getName/setName pair, varargs
 * and a generic method with wildcards and a 2D array; Shape is a plain interface.
 */
val widgetSources = mapOf(
    "demo/Widget.java" to """
        package demo;
        import java.util.*;
        public class Widget<T extends Comparable<T>> extends AbstractList<T> implements java.io.Serializable {
          public static final int MAX = 3;
          protected Map<String, List<T>> index;
          private int hidden;
          public Widget(String name, int size) {}
          public T get(int i) { return null; }
          public int size() { return 0; }
          public String getName() { return ""; }
          public void setName(String name) {}
          public static int sum(int... values) { return 0; }
          public <R> R map(java.util.function.Function<? super T, ? extends R> fn, byte[][] raw) { return null; }
          void packagePrivate() {}
        }
    """.trimIndent(),
    "demo/Shape.java" to "package demo;\npublic interface Shape { double area(); }\n",
)
