package com.jetbrains.qodana.codegraph.external.common

import com.jetbrains.qodana.codegraph.external.ExternalSymbolVisibility

/**
 * Shared visibility-widening rule for external-symbol extractors, applying the
 * "most visible variant wins" strict ordering
 * PUBLIC > PROTECTED > INTERNAL (Java package-private) > PRIVATE.
 */

/** True when [visibility] is considered a public-ish member (public or protected). */
internal fun isVisible(visibility: ExternalSymbolVisibility): Boolean =
    visibility == ExternalSymbolVisibility.PUBLIC || visibility == ExternalSymbolVisibility.PROTECTED

/** Returns the more visible of [a] and [b]. */
internal fun moreVisible(
    a: ExternalSymbolVisibility,
    b: ExternalSymbolVisibility,
): ExternalSymbolVisibility = when {
    // Order matters: each branch wins over all below it, so (PRIVATE, PUBLIC) gives PUBLIC and
    // (INTERNAL, PROTECTED) gives PROTECTED.
    a == ExternalSymbolVisibility.PUBLIC || b == ExternalSymbolVisibility.PUBLIC -> ExternalSymbolVisibility.PUBLIC
    a == ExternalSymbolVisibility.PROTECTED || b == ExternalSymbolVisibility.PROTECTED -> ExternalSymbolVisibility.PROTECTED
    // The else branch is reached only when neither argument is PUBLIC, PROTECTED or INTERNAL.
    a == ExternalSymbolVisibility.INTERNAL || b == ExternalSymbolVisibility.INTERNAL -> ExternalSymbolVisibility.INTERNAL
    else -> ExternalSymbolVisibility.PRIVATE
}
