/*
 * Tags a path as "dotnet" when its file name matches one of a fixed set of .NET build, package or
 * solution file names or project extensions; any other name gets null.
 */
package com.jetbrains.qodana.codegraph.external.dotnet.framework.msbuild

import com.jetbrains.qodana.codegraph.external.cache.ManifestDescriptorMatcher
import java.nio.file.Path

/**
 * Path-based manifest descriptor match for .NET / MSBuild descriptor files.
 */
class DotnetManifestDescriptorMatcher : ManifestDescriptorMatcher {
    override fun frameworkFor(path: Path): String? {
        val name = path.fileName.toString()
        // Only the last path element is checked, and every comparison is case-sensitive, so
        // "Foo.CSPROJ" returns null.
        return if (
            name == "packages.lock.json" ||
            name == "Directory.Packages.props" ||
            name == "Directory.Build.props" ||
            name == "Directory.Build.targets" ||
            name == "global.json" ||
            name == "nuget.config" ||
            name.endsWith(".csproj") ||
            name.endsWith(".fsproj") ||
            name.endsWith(".vbproj") ||
            name.endsWith(".sln")
        ) "dotnet" else null
    }
}
