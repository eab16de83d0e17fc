/*
 * Tests JVM extraction: the disabled switch, explicit jars and classpath files, JDK APIs from
 * ct.sym or jmods, Maven through mvn or the local repository, IntelliJ module and project
 * libraries, and the scope visibility queries. Each test builds its inputs under the temp root
 * with javaJar and write. It then runs extract and checks the snapshot, or the result's counts,
 * strategies and missing sources.
 */
package com.jetbrains.qodana.codegraph.external

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JvmJobsTest {
    @TempDir
    lateinit var root: Path

    @Test
    fun `disabled config reads disabled and writes nothing`() {
        // Cache and metadata output are both requested, yet with enabled = false the root must
        // stay empty.
        val result = extract(root, testConfig(cache = true, metadata = root.resolve("meta.json")).copy(enabled = false))

        assertEquals("disabled" to "disabled", result.jvmStrategy to result.dotnetStrategy)
        assertEquals("disabled" to "disabled", result.jvmDiscoveryOutcome to result.dotnetDiscoveryOutcome)
        // A disabled run reports zero for every count.
        assertEquals(listOf(0, 0, 0, 0), listOf(result.typeCount, result.methodCount, result.fieldCount, result.propertyCount))
        assertEquals(emptyList<Path>(), Files.list(root).toList())
    }

    @Test
    fun `explicit jars and classpath files give types, members and properties`() {
        javaJar(root, root.resolve("libs/widget.jar"), widgetSources)
        // Entries are relative to the file's folder conf, so ../libs/widget.jar reaches the widget
        // jar. The second entry, gone.jar, does not exist.
        root.write("conf/cp.txt", "../libs/widget.jar${java.io.File.pathSeparator}../libs/gone.jar\n")
        // nothere.jar does not exist. It must be reported without stopping the run.
        val jvm = JvmExternalConfig(classpathJars = listOf(Path.of("libs/widget.jar"), Path.of("nothere.jar")), includeJdkApis = false)

        val result = extract(root, testConfig(jvm = jvm))
        val snapshot = result.snapshot
        val widget = snapshot.type("demo.Widget")

        assertEquals(listOf(TypeKind.CLASS, ExternalSymbolVisibility.PUBLIC, 1), listOf(widget.kind, widget.visibility, widget.genericArity))
        assertEquals(TypeKind.INTERFACE, snapshot.type("demo.Shape").kind)
        val parents = snapshot.parentTypeIdsByTypeId.getValue(widget.id).map { snapshot.typesById.getValue(it).fqn }
        // Parents keep the java:<package>:<name> form even though no JDK artifact is ingested
        // here.
        assertEquals(setOf("java:java.util:AbstractList", "java:java.io:Serializable"), parents.toSet())
        assertEquals(ExternalArtifactKind.CLASSPATH_JAR, snapshot.artifactsById.values.single().kind)

        val (sum, sumSig) = snapshot.method(widget, "sum")
        assertTrue(sum.hasVarargs && sum.isStatic)
        assertEquals(TypeHint(primitive = PrimitiveKind.NUMBER_INT), sumSig.typeSig!!.varargElementType)
        val (map, mapSig) = snapshot.method(widget, "map")
        // Both parameters count as required, since Java methods have no default values.
        assertEquals(listOf(2, 2), listOf(map.requiredParams, map.totalParams))
        assertEquals(listOf("fn", "raw"), mapSig.paramNames)
        val (function, raw) = mapSig.typeSig!!.paramTypes
        assertEquals("java:java.util.function:Function", function!!.fqn)
        assertEquals(listOf("T", "R"), function.args.map { it.genericParamName })
        // raw is int[][]: one rank entry per array dimension, each of rank 1. A .NET
        // two-dimensional array would show a rank of 2 instead.
        assertEquals(TypeHint(primitive = PrimitiveKind.NUMBER_INT, arrayRanks = listOf(1, 1)), raw)
        assertEquals(TypeHintKind.TYPE_PARAMETER, mapSig.typeSig!!.returnType!!.kind)
        assertTrue(mapSig.typeSig!!.isGeneric)
        // The method named packagePrivate must be absent from the snapshot.
        assertTrue(snapshot.methods(widget).none { it.first.name == "packagePrivate" })

        val fields = snapshot.fieldsById.values.filter { it.first.ownerTypeId == widget.id }.associate { it.first.name to it.second.type }
        assertEquals(setOf("MAX", "index"), fields.keys)
        assertEquals(listOf("java:java.lang:String", "java:java.util:List"), fields.getValue("index")!!.args.map { it.fqn })

        val (name, _) = snapshot.properties(widget).single { it.first.name == "name" }
        val accessors = snapshot.propertyAccessorsByPropertyId.getValue(name.id)
        // Both accessor ids of the name property must point to existing methods, getName and
        // setName.
        assertEquals(listOf("getName", "setName"), listOf(accessors.getterMethodId, accessors.setterMethodId).map { snapshot.methodsById.getValue(it!!).first.name })
        // Only the absent nothere.jar appears among the "missing" reports; the existing jar
        // produces none.
        assertEquals(listOf("classpath.jar: missing ${root.resolve("nothere.jar")}"), result.missingSources.filter { "missing" in it })

        val fromFile = extract(root, testConfig(jvm = JvmExternalConfig(classpathFiles = listOf(Path.of("conf/cp.txt")), includeJdkApis = false)))
        // The classpath file reaches the same widget jar, so the method count matches; gone.jar
        // adds nothing.
        assertEquals(result.methodCount, fromFile.methodCount)
        val unsynthesized = extract(root, testConfig(jvm = jvm.copy(enableAccessorPropertySynthesis = false)))
        // With synthesis off there are no properties, but the method count is unchanged, so
        // accessors stay plain methods.
        assertEquals(0 to result.methodCount, unsynthesized.propertyCount to unsynthesized.methodCount)
    }

    @Test
    fun `JDK APIs come from ct sym, else from jmods, else are reported missing`() {
        // With a default config, JDK APIs come from a single ct.sym artifact, and every scope
        // binding has usage SDK_REFERENCE.
        val jdk = extract(root, testConfig(jvm = JvmExternalConfig()))
        val string = jdk.snapshot.type("java.lang.String")
        assertTrue(jdk.snapshot.methods(string).any { it.first.name == "charAt" })
        val ctSym = jdk.snapshot.artifactsById.values.single()
        assertEquals(ExternalArtifactKind.JDK_CT_SYM, ctSym.kind)
        assertEquals(setOf(ArtifactUsage.SDK_REFERENCE), jdk.snapshot.artifactScopeBindings.map { it.usage }.toSet())

        val jmodHome = root.resolve("jmod-jdk")
        // Builds a fake JDK home whose jmods/demo.jmod holds the widget classes under classes/
        // after the given header. The test expects module name demo and kind JDK_JMOD.
        javaJar(root, jmodHome.resolve("jmods/demo.jmod"), widgetSources, entryPrefix = "classes/", header = byteArrayOf(0x4A, 0x4D, 1, 0))
        val jmods = extract(root, testConfig(jvm = JvmExternalConfig(jdkHome = jmodHome)))
        assertEquals("demo", jmods.snapshot.type("demo.Widget").moduleOrAssembly)
        assertEquals(ExternalArtifactKind.JDK_JMOD, jmods.snapshot.artifactsById.values.single().kind)

        val empty = Files.createDirectories(root.resolve("empty-jdk"))
        val none = extract(root, testConfig(jvm = JvmExternalConfig(jdkHome = empty)))
        // A JDK home with neither ct.sym nor jmods is reported by its path.
        assertTrue("jdk.apis: ct.sym and jmods are missing under $empty" in none.missingSources)
    }

    @Test
    fun `maven projects resolve through mvn or the local repository`() {
        // The name of the folder above asmJar becomes the asm version, passed into the pom through
        // the asm.version property.
        val version = asmJar.parent.fileName.toString()
        javaJar(root, root.resolve("target/local.jar"), widgetSources)
        val local = "<dependency><groupId>demo</groupId><artifactId>local</artifactId><version>1</version><scope>system</scope><systemPath>\${project.basedir}/target/local.jar</systemPath></dependency>"
        val testOnly = "<dependency><groupId>org.jetbrains.kotlin</groupId><artifactId>kotlin-stdlib</artifactId><version>${KotlinVersion.CURRENT}</version><scope>test</scope></dependency>"
        // The three dependencies are asm through a property, a system-scoped jar under target, and
        // a test-scoped stdlib. Only one artifact is expected to result.
        root.write("pom.xml", pom("<dependency><groupId>org.ow2.asm</groupId><artifactId>asm</artifactId><version>\${asm.version}</version></dependency>$local$testOnly", version))

        val resolved = extract(root, testConfig(ExternalSourceStrategy.MAVEN_RESOLVER))
        val jar = resolved.snapshot.artifactsById.values.single()
        assertEquals("maven-resolver" to ExternalArtifactKind.MAVEN_RESOLVER_JAR, resolved.jvmStrategy to jar.kind)
        assertEquals(listOf(listOf("REPOSITORY:${root.fileName}", "PROJECT:${root.fileName}", "SOURCE_SET:main", "CONFIGURATION:compileClasspath")), resolved.snapshot.scopeChain(jar))
        assertEquals("auto-maven", extract(root, testConfig()).jvmStrategy)

        // Heuristic discovery finds asm in the local repository as a MAVEN_LOCAL_JAR, with the
        // same type count as mvn.
        val heuristic = extract(root, testConfig(ExternalSourceStrategy.HEURISTIC))
        assertEquals(ExternalArtifactKind.MAVEN_LOCAL_JAR, heuristic.snapshot.artifactsById.values.single().kind)
        assertEquals(resolved.typeCount, heuristic.typeCount)
        val underBuild = root.resolve("build/app")
        underBuild.write("pom.xml", Files.readString(root.resolve("pom.xml")))
        // A project rooted under build/app must still yield the same types.
        assertEquals(resolved.typeCount, extract(underBuild, testConfig(ExternalSourceStrategy.HEURISTIC)).typeCount)

        // An unresolvable dependency makes mvn exit with an error. The exit code is reported, and
        // jvmFallbackUsed is set.
        root.write("pom.xml", pom("<dependency><groupId>no.such</groupId><artifactId>thing</artifactId></dependency>", version))
        val broken = extract(root, testConfig(ExternalSourceStrategy.MAVEN_RESOLVER))
        assertEquals("maven-resolver-fallback", broken.jvmStrategy)
        assertTrue(broken.jvmFallbackUsed && broken.missingSources.any { it.startsWith("maven.resolver: exit=") })
    }

    @Test
    fun `intellij module and project libraries are ingested`() {
        // Shadows root with out/project; every path below is relative to it.
        val root = root.resolve("out/project")
        javaJar(root, root.resolve("mod/lib/widget+1.jar"), widgetSources)
        Files.copy(root.resolve("mod/lib/widget+1.jar"), root.resolve("mod/lib/50%.jar"))
        // ${'$'} writes a literal '$', so $MODULE_DIR$ stays in the XML instead of being
        // interpolated by Kotlin.
        root.write("mod/mod.iml", """
            <module type="JAVA_MODULE" version="4"><component name="NewModuleRootManager">
              <orderEntry type="module-library"><library><CLASSES><root url="jar://${'$'}MODULE_DIR${'$'}/lib/widget+1.jar!/" /><root url="jar://${'$'}MODULE_DIR${'$'}/lib/50%.jar!/" /></CLASSES></library></orderEntry>
              <orderEntry type="library" name="asm" level="project" />
            </component></module>
        """.trimIndent())
        // Defines the project library asm by name; the .iml refers to it through level="project".
        root.write(".idea/libraries/asm.xml", """<component name="libraryTable"><library name="asm"><CLASSES><root url="jar://$asmJar!/" /></CLASSES></library></component>""")

        val result = extract(root, testConfig())

        assertEquals(setOf("widget+1.jar", "50%.jar", asmJar.fileName.toString()), result.snapshot.artifactsById.values.map { Path.of(it.path).fileName.toString() }.toSet())
        // All three jars, module and project libraries alike, are ingested as CLASSPATH_JAR.
        assertEquals(setOf(ExternalArtifactKind.CLASSPATH_JAR), result.snapshot.artifactsById.values.map { it.kind }.toSet())
    }

    @Test
    fun `scope queries see a scope's own and descendant artifacts`() {
        val result = extract(root, testConfig(jvm = JvmExternalConfig(classpathJars = listOf(asmJar), includeJdkApis = false)))
        val snapshot = result.snapshot
        val repository = snapshot.scopesById.values.single { it.kind == BuildScopeKind.REPOSITORY }
        val heuristic = snapshot.scopesById.values.single { it.kind == BuildScopeKind.HEURISTIC }

        // The repository scope sees itself and the heuristic scope, while the heuristic scope sees
        // only itself.
        assertEquals(setOf(repository.id, heuristic.id), snapshot.scopeIdsVisibleIn(repository.id))
        assertEquals(setOf(heuristic.id), snapshot.scopeIdsVisibleIn(heuristic.id))
        // Both scopes see every artifact and member, since all bindings sit at or below the
        // heuristic scope.
        for (scope in listOf(repository, heuristic)) {
            assertEquals(snapshot.artifactsById.keys, snapshot.artifactIdsVisibleIn(scope.id))
            assertEquals(snapshot.typeArtifactBindings.map { it.typeId }.toSet(), snapshot.typeIdsVisibleIn(scope.id))
            assertEquals(result.methodCount, snapshot.methodIdsVisibleIn(scope.id).size)
            assertEquals(result.fieldCount, snapshot.fieldIdsVisibleIn(scope.id).size)
            assertEquals(result.propertyCount, snapshot.propertyIdsVisibleIn(scope.id).size)
        }
        assertTrue(snapshot.typeIdsVisibleIn(heuristic.id).isNotEmpty())
        // An unknown scope id such as 42 gives empty sets.
        assertEquals(emptySet<Long>(), snapshot.artifactIdsVisibleIn(42L))
        assertEquals(emptySet<Long>(), snapshot.methodIdsVisibleIn(42L))
    }

    /**
     * Builds a pom for demo:app with the given dependency XML and an asm.version property set to
     * asmVersion.
     */
    private fun pom(dependency: String, asmVersion: String) = """
        <project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
          <groupId>demo</groupId><artifactId>app</artifactId><version>1</version>
          <properties><asm.version>$asmVersion</asm.version></properties>
          <dependencies>$dependency</dependencies>
        </project>
    """.trimIndent()
}
