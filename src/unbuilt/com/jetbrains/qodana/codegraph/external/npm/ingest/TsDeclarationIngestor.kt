/*
 * Holds the shared global context id and regexes that capture names or module specifiers from
 * TypeScript export-equals, default, brace-clause and star-export forms.
 */
package com.jetbrains.qodana.codegraph.external.npm.ingest

internal const val GLOBAL_CONTEXT = "global"

private val EXPORT_EQUALS = Regex("""export\s*=\s*([A-Za-z_$][A-Za-z0-9_$]*)\s*;?""")
private val DEFAULT_EXPORT_DECLARATION = Regex(
    """\bexport\s+default\s+(?:declare\s+)?(?:abstract\s+)?(?:class|interface|function|type)\s+([A-Za-z_$][A-Za-z0-9_$]*)""",
)
private val DEFAULT_EXPORT_REFERENCE = Regex("""\bexport\s+default\s+([A-Za-z_$][A-Za-z0-9_$]*)\s*;?""")
/**
 * This pattern has no (?m) flag, so ^ and $ match only at the ends of the whole input, unlike the
 * star-export pattern.
 */
private val EXPORT_CLAUSE = Regex(
    """^export\s*(?:type\s+)?\{([^}]*)}\s*(?:from\s*['\"]([^'\"]+)['\"])?\s*;?$""",
)
private val STAR_EXPORT = Regex("""(?m)^\s*export\s+(?:type\s+)?\*\s+from\s+['\"]([^'\"]+)['\"]\s*;?""")
