/*
 * Lists the source strategy choices and parses one from text, ignoring case and surrounding
 * spaces.
 */
package com.jetbrains.qodana.codegraph.external

enum class ExternalSourceStrategy {
    AUTO,
    HEURISTIC,
    GRADLE_TOOLING,
    MAVEN_RESOLVER,
    MSBUILD_REFERENCES,
    METADATA_WITH_OVERRIDES;

    companion object {
        fun fromString(value: String?): ExternalSourceStrategy? {
            if (value.isNullOrBlank()) {
                return null
            }
            // Null, blank or unknown input yields null; " maven_resolver " yields MAVEN_RESOLVER.
            return entries.firstOrNull { it.name.equals(value.trim(), ignoreCase = true) }
        }
    }
}
