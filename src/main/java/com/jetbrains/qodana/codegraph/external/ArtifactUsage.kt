/*
 * The ways an artifact binding can say it is used in its scope.
 */
package com.jetbrains.qodana.codegraph.external

enum class ArtifactUsage {
    COMPILE,
    REFERENCE,
    SDK_REFERENCE,
    HEURISTIC,
}
