/*
 * Turns the reference DLLs that DotnetCliSupport finds into ExternalSource entries tagged as .NET
 * SDK references. It returns nothing when the config turns SDK references off. When no root
 * resolves, it records a note in the caller's missing list and returns an empty list.
 */
package com.jetbrains.qodana.codegraph.external.dotnet.framework.sdk

import com.jetbrains.qodana.codegraph.external.ArtifactUsage
import com.jetbrains.qodana.codegraph.external.DotnetExternalConfig
import com.jetbrains.qodana.codegraph.external.ExternalArtifactKind
import com.jetbrains.qodana.codegraph.external.ExternalLangFamily
import com.jetbrains.qodana.codegraph.external.common.ExternalSource
import com.jetbrains.qodana.codegraph.external.common.ScopeBindingMode

class DotnetSdkReferenceProvider(
    private val dotnetCliSupport: DotnetCliSupport,
) {
    fun discoverSdkSources(config: DotnetExternalConfig, missing: MutableList<String>): List<ExternalSource> {
        if (!config.includeSdkRefs) return emptyList()
        val dotnetRoot = dotnetCliSupport.resolveDotnetRoot(config)
        if (dotnetRoot == null) {
            // The caller owns this list and reads the note to report why SDK references are
            // absent.
            missing += "dotnet.root: not found"
            return emptyList()
        }
        // Each DLL path is made absolute and normalized. The entries share one fixed kind, family,
        // usage and scope binding mode, so they differ only by path.
        return dotnetCliSupport.discoverSdkRefDlls(dotnetRoot, config.dotnetVersion).map { dll ->
            ExternalSource(
                kind = "dotnet-sdk-ref",
                path = dll.toAbsolutePath().normalize(),
                langFamily = ExternalLangFamily.DOTNET,
                artifactKind = ExternalArtifactKind.DOTNET_SDK_REF,
                usage = ArtifactUsage.SDK_REFERENCE,
                scopeBindingMode = ScopeBindingMode.FAMILY_HEURISTIC,
            )
        }
    }
}
