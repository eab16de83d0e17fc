/*
 * Defines the ingestor named "tsDecls", whose include root is scoped to the run's consumer anchor
 * and whose package counts come straight from the input provider. Its nested data classes key
 * declarations by path and context id and carry npm provenance, while a root import resolver looks
 * up packages lazily through the provider's install roots.
 */
package com.jetbrains.qodana.codegraph.external.npm.ingest

import com.jetbrains.qodana.codegraph.external.common.ArtifactKey
import java.nio.file.Path

internal class TsDeclarationIngestor(
  private val inputs: PackageInputProvider,
  private val storage: QodanaDbStorage,
  private val runContext: ExternalIngestRunContext,
  private val subprocessRunner: DeclarationSubprocessRunner = ProcessDeclarationSubprocessRunner,
) : Ingestor {
  /**
   * The cache loader resolves a package through inputs and returns null when resolve finds
   * nothing, rather than failing.
   */
  private val rootImportResolver = RootImportResolver(RootImportPackageCache { inputs.resolve(it)?.installRoot })

  override val name: String = "tsDecls"

  /**
   * Concatenating the anchor gives runs with different consumer anchors distinct include roots.
   */
  override val includeRoot: String = TYPES_INCLUDE_ROOT_PREFIX + runContext.consumerAnchor

  override fun counts(): PackageInputProvider.PackageCounts = inputs.counts

  internal data class ImportAlias(
    val targetName: String,
    val declarationPath: Path,
    val contextId: String,
  )

  /**
   * Adding ownerTypeId means one callable name under two owner types in the same file and context
   * yields two separate keys.
   */
  private data class CallableMixinKey(
    val path: Path,
    val contextId: String,
    val ownerTypeId: Long,
    val name: String,
  )

  /**
   * Same-named declarations in one file and context that differ only in generic arity produce
   * distinct keys.
   */
  internal data class DeclarationKey(
    val path: Path,
    val contextId: String,
    val name: String,
    val genericArity: Int,
  )

  internal data class IngestContext(
    val contextId: String,
    val ownerTypeId: Long,
    val text: ByteArray,
    val artifactKey: ArtifactKey,
    val npmPackageName: String?,
    val npmPackageVersion: String?,
    val npmDeclarationPath: String?,
    val imports: Map<String, ImportAlias>,
    val publicModuleSpecifier: String?,
    val publicExportNames: Set<String>?,
  ) {
    // Compares the text by content; imports are left out of equality and hashing.
    override fun equals(other: Any?): Boolean =
      other is IngestContext &&
        contextId == other.contextId &&
        ownerTypeId == other.ownerTypeId &&
        text.contentEquals(other.text) &&
        artifactKey == other.artifactKey &&
        npmPackageName == other.npmPackageName &&
        npmPackageVersion == other.npmPackageVersion &&
        npmDeclarationPath == other.npmDeclarationPath &&
        publicModuleSpecifier == other.publicModuleSpecifier &&
        publicExportNames == other.publicExportNames

    /**
     * The hash mirrors equals by using contentHashCode for text and leaving out imports, so equal
     * contexts always hash alike; null fields hash as 0.
     */
    override fun hashCode(): Int {
      var result = contextId.hashCode()
      result = 31 * result + ownerTypeId.hashCode()
      result = 31 * result + text.contentHashCode()
      result = 31 * result + artifactKey.hashCode()
      result = 31 * result + (npmPackageName?.hashCode() ?: 0)
      result = 31 * result + (npmPackageVersion?.hashCode() ?: 0)
      result = 31 * result + (npmDeclarationPath?.hashCode() ?: 0)
      result = 31 * result + (publicModuleSpecifier?.hashCode() ?: 0)
      return 31 * result + (publicExportNames?.hashCode() ?: 0)
    }
  }

  /**
   * All three fields are non-null, unlike the nullable npm fields of IngestContext.
   */
  internal data class NpmPackageProvenance(
    val name: String,
    val version: String,
    val declarationPath: String,
  )
}
