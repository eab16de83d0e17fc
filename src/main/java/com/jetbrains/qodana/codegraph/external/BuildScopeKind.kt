/*
 * The kinds of scope a BuildScope can have, including a heuristic kind.
 */
package com.jetbrains.qodana.codegraph.external

enum class BuildScopeKind {
    REPOSITORY,
    PROJECT,
    SOURCE_SET,
    TARGET_FRAMEWORK,
    CONFIGURATION,
    HEURISTIC,
}
