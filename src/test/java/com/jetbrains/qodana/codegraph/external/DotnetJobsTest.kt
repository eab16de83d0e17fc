/*
 * Tests .NET extraction end to end and DotnetNdjsonIngestor on its own. The first two tests
 * compile a small C# library into DLLs placed as NuGet packages, SDK reference packs or msbuild
 * hint-path references, then run an extraction and inspect the snapshot's types, members,
 * accessors and scope chains. They also check what is reported when no dotnet root is given or
 * when msbuild finds no references. The third test feeds hand-written NDJSON lines into a
 * MutableUniverse and checks which symbols are kept, which are dropped and how property accessors
 * are linked to methods.
 */
package com.jetbrains.qodana.codegraph.external

import com.jetbrains.qodana.codegraph.external.common.ArtifactKey
import com.jetbrains.qodana.codegraph.external.common.MutableUniverse
import com.jetbrains.qodana.codegraph.external.dotnet.ingest.DotnetNdjsonIngestor
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DotnetJobsTest {
    @TempDir
    lateinit var root: Path

    /**
     * Covers each member shape checked below: an interface property, a static field, a get-only
     * and a get/set property, a params method, a parameter with a default value, and an internal
     * method that must not appear.
     */
    private val library = """
        namespace Acme.Tools {
          public interface IShape { double Area { get; } }
          public class Calc : IShape {
            public static int Counter;
            public double Area { get { return 0; } }
            public string Title { get; set; }
            public int Sum(params int[] values) { return 0; }
            public int Add(int a, int b = 2) { return a + b; }
            internal void Hidden() {}
          }
        }
    """.trimIndent()

    /**
     * Compiles Lib.cs to the given path under the temp root.
     */
    private fun dll(relative: String) = csharpDll(root.write("src/Lib.cs", library), root.resolve(relative))

    @Test
    fun `nuget packages and SDK reference packs are dumped into DOTNET symbols`() {
        dll("packages/acme.tools/1.0.0/lib/net8.0/Acme.Tools.dll")
        // The assets file names Acme.Tools/1.0.0 for net8.0 while the package folder is lowercase
        // acme.tools. The test still expects a NUGET_DLL artifact from it.
        root.write("proj/obj/project.assets.json", """{"targets":{"net8.0":{"Acme.Tools/1.0.0":{"compile":{"lib/net8.0/Acme.Tools.dll":{}}}}}}""")
        val dotnetRoot = dotnetRoot(root.resolve("dotnet-root"))
        val sdkDll = csharpDll(root.write("src/Ref.cs", "namespace System.Demo { public class Ref { public string Name { get; set; } } }"),
            dotnetRoot.resolve("packs/Microsoft.NETCore.App.Ref/8.0.1/ref/net8.0/System.Demo.dll"))
        Files.copy(sdkDll, Files.createDirectories(dotnetRoot.resolve("packs/Microsoft.NETCore.App.Ref/10.0.0/ref/net10.0")).resolve("System.Demo.dll"))
        // The relative package root is resolved from the project folder proj, so "../packages"
        // reaches the packages folder in the temp root.
        val dotnet = DotnetExternalConfig(dotnetRoot = dotnetRoot, packageRoots = listOf(Path.of("../packages")))

        val result = extract(root.resolve("proj"), testConfig(dotnet = dotnet))
        val snapshot = result.snapshot
        val calc = snapshot.type("Acme.Tools.Calc")

        assertEquals(ExternalLangFamily.DOTNET to "Acme.Tools", calc.langFamily to calc.moduleOrAssembly)
        assertEquals(setOf(ExternalArtifactKind.NUGET_DLL, ExternalArtifactKind.DOTNET_SDK_REF), snapshot.artifactsById.values.map { it.kind }.toSet())
        assertEquals(TypeKind.INTERFACE, snapshot.type("Acme.Tools.IShape").kind)
        assertTrue(snapshot.methods(snapshot.type("System.Demo.Ref")).any { it.first.name == "get_Name" })
        assertTrue("/10.0.0/" in snapshot.artifactsById.values.single { it.kind == ExternalArtifactKind.DOTNET_SDK_REF }.path)
        val add = snapshot.method(calc, "Add")
        // Add(int a, int b = 2): the default value leaves one of the two parameters required.
        assertEquals(listOf(1, 2), listOf(add.first.requiredParams, add.first.totalParams))
        assertEquals(listOf("a", "b"), add.second.paramNames)
        // For params int[] the recorded vararg element type is int, not int[].
        assertEquals(TypeHint(primitive = PrimitiveKind.NUMBER_INT), snapshot.method(calc, "Sum").second.typeSig!!.varargElementType)
        // The internal method Hidden must not appear.
        assertTrue(snapshot.methods(calc).none { it.first.name == "Hidden" })
        assertEquals(listOf("Counter"), snapshot.fieldsById.values.filter { it.first.ownerTypeId == calc.id && it.first.isStatic }.map { it.first.name })
        // Maps each property of Calc to its getter and setter method names, with null where no
        // accessor id is set.
        val accessors = snapshot.properties(calc).associate { (core, _) ->
            core.name to snapshot.propertyAccessorsByPropertyId.getValue(core.id).let { listOf(it.getterMethodId, it.setterMethodId) }.map { id -> id?.let { snapshot.methodsById.getValue(it).first.name } }
        }
        // Area is get-only, so its setter is null, while Title gets both get_Title and set_Title.
        assertEquals(mapOf("Area" to listOf("get_Area", null), "Title" to listOf("get_Title", "set_Title")), accessors)

        // Without a dotnet root the run still completes; it reports the missing command and yields
        // no .NET types.
        val noDotnet = extract(root.resolve("proj"), testConfig(dotnet = dotnet.copy(dotnetRoot = null)))
        assertTrue("dotnet: command not found for metadata extraction" in noDotnet.missingSources)
        assertEquals(0, noDotnet.dotnetTypeCount)
    }

    @Test
    fun `msbuild references bind outside DLLs to project, framework and configuration scopes`() {
        // The DLL sits outside the project folder and is reached only through the HintPath
        // ..\lib\Acme.Tools.dll.
        dll("bin/lib/Acme.Tools.dll")
        val project = root.resolve("bin/app")
        project.write("App.csproj", """
            <Project Sdk="Microsoft.NET.Sdk">
              <PropertyGroup><TargetFrameworks>net6.0;net8.0</TargetFrameworks></PropertyGroup>
              <ItemGroup><Reference Include="Acme.Tools"><HintPath>..\lib\Acme.Tools.dll</HintPath></Reference></ItemGroup>
            </Project>
        """.trimIndent())
        // SDK references are off, so the referenced DLL is the only artifact.
        val dotnet = DotnetExternalConfig(dotnetRoot = dotnetRoot(root.resolve("dotnet-root")), includeSdkRefs = false)

        val result = extract(project, testConfig(ExternalSourceStrategy.MSBUILD_REFERENCES, dotnet = dotnet))
        val dll = result.snapshot.artifactsById.values.single()
        assertEquals("msbuild-references" to ExternalArtifactKind.MSBUILD_REF_DLL, result.dotnetStrategy to dll.kind)
        // The two target frameworks give the one DLL two scope chains that differ only in the
        // TARGET_FRAMEWORK segment.
        assertEquals(
            listOf("net6.0", "net8.0").map { listOf("REPOSITORY:app", "PROJECT:App.csproj", "TARGET_FRAMEWORK:$it", "CONFIGURATION:ReferencePath") }.toSet(),
            result.snapshot.scopeChain(dll).toSet(),
        )
        assertTrue(result.snapshot.typesById.values.any { it.fqn == "dotnet:Acme.Tools:Calc" })
        // Under the default strategy this project is routed to msbuild automatically.
        assertEquals("auto-msbuild", extract(project, testConfig(dotnet = dotnet)).dotnetStrategy)

        // Rewrites the csproj without references and adds an assets file. The msbuild strategy
        // then reports an empty reference set for net8.0 and falls back.
        project.write("App.csproj", "<Project><PropertyGroup><TargetFramework>net8.0</TargetFramework></PropertyGroup></Project>")
        project.write("obj/project.assets.json", """{"targets":{"net8.0":{"Acme.Tools/1.0.0":{"compile":{"Acme.Tools.dll":{}}}}}}""")
        val fallback = extract(project, testConfig(ExternalSourceStrategy.MSBUILD_REFERENCES, dotnet = dotnet.copy(packageRoots = listOf(root.resolve("nuget")))))
        assertEquals("msbuild-fallback", fallback.dotnetStrategy)
        assertTrue("msbuild.references: empty project=App.csproj targetFramework=net8.0" in fallback.missingSources)
        // Once the package DLL exists under the nuget root, the fallback finds it as a NUGET_DLL.
        dll("nuget/Acme.Tools/1.0.0/Acme.Tools.dll")
        val heuristic = extract(project, testConfig(ExternalSourceStrategy.MSBUILD_REFERENCES, dotnet = dotnet.copy(packageRoots = listOf(root.resolve("nuget")))))
        assertEquals(ExternalArtifactKind.NUGET_DLL, heuristic.snapshot.artifactsById.values.single().kind)
    }

    @Test
    fun `ndjson ingest keeps visible symbols and resolves accessors against earlier methods`() {
        // Every line names this path as its sourcePath, and the map passed to ingest ties that
        // path to key. The last assertion reads method ids back under key.
        val dll = Path.of("/x/A.dll")
        val key = ArtifactKey(ExternalLangFamily.DOTNET, dll)
        val universe = MutableUniverse()
        val int = """{"kind":"primitive","primitive":"NUMBER_INT"}"""
        val owner = """"ownerFqn":"dotnet:N:T","sourcePath":"$dll""""
        // The line order matters. Early names get_Late, which never appears, and comes before the
        // type line. Size follows get_Size but names a set_Size that is never emitted. The event
        // line and the closing non-JSON line must leave no trace and must not make ingest throw.
        DotnetNdjsonIngestor().ingest(listOf(
            """{"kind":"property","name":"Early",$owner,"visibility":"PUBLIC","getterName":"get_Late"}""",
            """{"kind":"type","fqn":"dotnet:N:T","visibility":"PUBLIC","typeKind":"STRUCT","sourcePath":"$dll","parents":[{"fqn":"dotnet:System:ValueType"}]}""",
            """{"kind":"type","fqn":"dotnet:N:Hidden","visibility":"INTERNAL","sourcePath":"$dll"}""",
            """{"kind":"method","name":"get_Size",$owner,"visibility":"PUBLIC","totalParams":0,"returnType":$int}""",
            """{"kind":"method","name":"Secret",$owner,"visibility":"PRIVATE"}""",
            """{"kind":"method","name":"Pack",$owner,"visibility":"PROTECTED","totalParams":1,"hasVarargs":true,"paramTypes":[{"kind":"primitive","primitive":"NUMBER_INT","arrayRanks":[1,2]}]}""",
            """{"kind":"property","name":"Size",$owner,"visibility":"PUBLIC","getterName":"get_Size","setterName":"set_Size","propertyType":$int}""",
            """{"kind":"event","name":"Changed",$owner,"visibility":"PUBLIC"}""",
            "not json",
        ), mapOf(dll to key), universe)

        // The INTERNAL type Hidden is dropped. The parent dotnet:System:ValueType becomes a type
        // even though it has no type line of its own.
        assertEquals(setOf("dotnet:N:T", "dotnet:System:ValueType"), universe.typesById.values.map { it.fqn }.toSet())
        assertEquals(TypeKind.STRUCT, universe.typesById.values.single { it.fqn == "dotnet:N:T" }.kind)
        val methods = universe.methodsById.values.associate { it.first.name to it }
        // The PRIVATE method Secret is dropped, while the PROTECTED method Pack is kept.
        assertEquals(setOf("get_Size", "Pack"), methods.keys)
        // Pack's only parameter has ranks [1, 2]. As a vararg, its element type keeps ranks [1],
        // so the last listed rank is removed.
        assertEquals(TypeHint(primitive = PrimitiveKind.NUMBER_INT, arrayRanks = listOf(1)), methods.getValue("Pack").second.typeSig!!.varargElementType)
        val properties = universe.propertiesById.values.associate { it.first.name to universe.propertyAccessorsByPropertyId.getValue(it.first.id) }
        // Size links to the earlier get_Size. set_Size was never emitted, so the setter stays
        // null.
        assertEquals(methods.getValue("get_Size").first.id, properties.getValue("Size").getterMethodId)
        assertNull(properties.getValue("Size").setterMethodId)
        // get_Late matched no method, so Early has no getter.
        assertNull(properties.getValue("Early").getterMethodId)
        // The artifact key holds exactly the ids of the kept methods.
        assertEquals(methods.values.map { it.first.id }.toSet(), universe.methodIdsByArtifactKey.getValue(key))
    }
}
