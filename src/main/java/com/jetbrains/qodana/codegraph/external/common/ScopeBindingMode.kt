package com.jetbrains.qodana.codegraph.external.common

/**
 * How a source's artifact is bound to build scopes: to its own scope segments, to the family's
 * heuristic scope, or shared with every explicit leaf scope of the family.
 */
enum class ScopeBindingMode {
  EXPLICIT,
  FAMILY_HEURISTIC,
  FAMILY_SHARED,
}
