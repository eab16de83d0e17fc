package com.jetbrains.qodana.codegraph.external.jvm.framework.jdk

import com.jetbrains.qodana.codegraph.external.ExternalArtifactKind
import java.nio.file.Path

/**
 * kind becomes the ExternalSource kind in discoverJdkSources.
 */
internal data class JdkSourceArtifact(
    val kind: String,
    val path: Path,
    val artifactKind: ExternalArtifactKind,
)
