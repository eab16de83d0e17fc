/*
 * Produces stable string identities for lists of external sources and merges two such lists.
 * sourceFingerprint collapses duplicates, orders entries and hashes each with its file
 * fingerprint, so the same set of unchanged files always hashes the same. mergeSources makes paths
 * absolute before removing duplicates. discoveryOutcomeSummary turns a discovery result into one
 * line of text. The functions share no state and can be called in any order.
 */
package com.jetbrains.qodana.codegraph.external.snapshot

import com.jetbrains.qodana.codegraph.external.common.DiscoveryOutcome
import com.jetbrains.qodana.codegraph.external.common.ExternalSource
import com.jetbrains.qodana.codegraph.external.common.StableHashService
import com.jetbrains.qodana.codegraph.external.common.fileFingerprint
import com.jetbrains.qodana.codegraph.external.common.portablePathIdentity
import java.nio.file.Path

object ExternalSourceSupport {
  fun sourceFingerprint(projectRoot: Path, sources: List<ExternalSource>): String {
    // An empty list returns an empty string, not a hash of the bare prefix.
    if (sources.isEmpty()) {
      return ""
    }
    // Duplicates collapse regardless of langFamily. Sorting by family and portable path, then by
    // kind, usage and scope, keeps the hash independent of input order. Each entry also carries
    // its file fingerprint, so editing a file changes the result.
    val key = sources
      .distinctBy {
        listOf(
          it.kind,
          portablePathIdentity(projectRoot, it.path),
          it.usage.name,
          it.scopeBindingMode.name,
          it.scopeSegments.joinToString("->") { segment -> "${segment.kind}:${segment.name}" },
        )
      }
      .sortedWith(
        compareBy<ExternalSource> { "${it.langFamily.name}:${portablePathIdentity(projectRoot, it.path)}" }
          .thenBy {
            "${it.kind}:${it.usage.name}:${it.scopeBindingMode.name}:" +
              it.scopeSegments.joinToString("->") { segment -> "${segment.kind}:${segment.name}" }
          },
      )
      .joinToString("|") {
        "${it.kind}:${portablePathIdentity(projectRoot, it.path)}:" +
          "${fileFingerprint(projectRoot, it.path)}:${it.usage.name}:" +
          "${it.scopeBindingMode.name}:" +
          it.scopeSegments.joinToString("->") { segment -> "${segment.kind}:${segment.name}" }
      }
    // The prefix is part of the hashed input, so changing it changes every fingerprint.
    return StableHashService.hash64String("EXTSRC|$key")
  }

  fun mergeSources(primary: List<ExternalSource>, secondary: List<ExternalSource>): List<ExternalSource> {
    // Primary entries come first, so when both lists hold a duplicate, distinctBy keeps the
    // primary one. Relative paths resolve against the working directory.
    return (primary + secondary)
      .map { it.copy(path = it.path.toAbsolutePath().normalize()) }
      .distinctBy {
        listOf(
          it.kind,
          it.path.toString(),
          it.usage.name,
          it.scopeBindingMode.name,
          it.scopeSegments.joinToString("->") { segment -> "${segment.kind}:${segment.name}" },
        )
      }
      .sortedBy { it.path.toString() }
  }

  /**
   * Only the source count is included, so two outcomes with the same flags and equally sized but
   * different source lists give the same summary.
   */
  fun discoveryOutcomeSummary(outcome: DiscoveryOutcome): String {
    return "${outcome.strategy}|authoritative=${outcome.authoritative}" +
      "|toolAccessible=${outcome.toolAccessible}" +
      "|fallbackUsed=${outcome.fallbackUsed}" +
      "|sourceCount=${outcome.sources.size}"
  }
}
