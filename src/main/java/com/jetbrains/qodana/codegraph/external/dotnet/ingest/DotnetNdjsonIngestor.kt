/*
 * Reads dotnet NDJSON records describing types, methods, fields and properties and turns each one
 * into stable hashed ids and core/signature entries written into a MutableUniverse. Every record
 * goes through parseLine, which picks an artifact key, and then through a kind-specific ingest
 * method. Members always upsert a placeholder owner type, so a member can arrive before its type
 * record. Methods are also recorded in methodIdByOwnerAndName, which property records read later
 * to link getters and setters, so method records must be processed before property records.
 */
package com.jetbrains.qodana.codegraph.external.dotnet.ingest

import com.fasterxml.jackson.databind.JsonNode
import com.jetbrains.qodana.codegraph.external.ExternalFieldCore
import com.jetbrains.qodana.codegraph.external.ExternalFieldTypeSig
import com.jetbrains.qodana.codegraph.external.ExternalLangFamily
import com.jetbrains.qodana.codegraph.external.ExternalMethodCore
import com.jetbrains.qodana.codegraph.external.ExternalMethodTypeSig
import com.jetbrains.qodana.codegraph.external.ExternalPropertyAccessors
import com.jetbrains.qodana.codegraph.external.ExternalPropertyCore
import com.jetbrains.qodana.codegraph.external.ExternalPropertyTypeSig
import com.jetbrains.qodana.codegraph.external.ExternalSymbolVisibility
import com.jetbrains.qodana.codegraph.external.ExternalTypeCore
import com.jetbrains.qodana.codegraph.external.MethodTypeSig
import com.jetbrains.qodana.codegraph.external.PrimitiveKind
import com.jetbrains.qodana.codegraph.external.TypeHint
import com.jetbrains.qodana.codegraph.external.TypeHintKind
import com.jetbrains.qodana.codegraph.external.TypeKind
import com.jetbrains.qodana.codegraph.external.common.ArtifactKey
import com.jetbrains.qodana.codegraph.external.common.JsonSupport
import com.jetbrains.qodana.codegraph.external.common.MutableUniverse
import com.jetbrains.qodana.codegraph.external.common.isVisible
import com.jetbrains.qodana.codegraph.external.common.StableHashService

import java.nio.file.Path
import java.util.Locale

/**
 * Parses dotnet NDJSON output into [MutableUniverse]. Buffered lines are processed in separate passes
 * (types/parents, then methods, then fields, then properties) so parent and method-accessor references
 * resolve; an unresolved `getterName`/`setterName` yields a null accessor method id.
 *
 * Each line is routed to an [ArtifactKey] via its `sourcePath` in [artifactKeyByPath], or the fallback key.
 */
internal class DotnetNdjsonIngestor {
  /** Parse already-buffered lines pass by pass and apply to [universe]. */
  fun ingest(
    lines: List<String>,
    artifactKeyByPath: Map<Path, ArtifactKey>,
    universe: MutableUniverse,
  ) {
    // singleOrNull gives a key only when the map holds exactly one value. An empty map yields
    // null, and so does a map whose two paths both point to the same key, because values still
    // counts two entries.
    val fallbackArtifactKey = artifactKeyByPath.values.singleOrNull()

    // Every pass parses the whole list again. Methods must be indexed before the property pass
    // runs, or accessor ids resolve to null.
    ingestByKind(lines, artifactKeyByPath, fallbackArtifactKey, setOf("type")) { obj, artifactKey ->
      ingestType(obj, artifactKey, universe)
    }
    ingestByKind(lines, artifactKeyByPath, fallbackArtifactKey, setOf("method")) { obj, artifactKey ->
      ingestMethod(obj, artifactKey, universe)
    }
    ingestByKind(lines, artifactKeyByPath, fallbackArtifactKey, setOf("field")) { obj, artifactKey ->
      ingestField(obj, artifactKey, universe)
    }
    ingestByKind(lines, artifactKeyByPath, fallbackArtifactKey, setOf("property")) { obj, artifactKey ->
      ingestProperty(obj, artifactKey, universe)
    }
  }

  /** Parse one line and apply it to [universe]. */
  fun ingestLine(
    line: String,
    artifactKeyByPath: Map<Path, ArtifactKey>,
    fallbackArtifactKey: ArtifactKey?,
    universe: MutableUniverse,
  ) {
    // Unlike ingest, this method applies one record immediately and in no particular order. A
    // property line resolves only the accessors whose methods were already indexed on this
    // instance, and an unrecognised kind is silently ignored.
    val (obj, artifactKey) = parseLine(line, artifactKeyByPath, fallbackArtifactKey) ?: return
    when (obj.path("kind").asText()) {
      "type" -> ingestType(obj, artifactKey, universe)
      "method" -> ingestMethod(obj, artifactKey, universe)
      "field" -> ingestField(obj, artifactKey, universe)
      "property" -> ingestProperty(obj, artifactKey, universe)
    }
  }

  /**
   * Filters the parsed lines by their "kind" text and passes each matching record, with its
   * artifact key, to consumer. Lines that are blank, are not objects or fail to parse are skipped
   * here.
   */
  private fun ingestByKind(
    lines: List<String>,
    artifactKeyByPath: Map<Path, ArtifactKey>,
    fallbackArtifactKey: ArtifactKey?,
    kinds: Set<String>,
    consumer: (JsonNode, ArtifactKey?) -> Unit,
  ) {
    for (line in lines) {
      val (obj, artifactKey) = parseLine(line, artifactKeyByPath, fallbackArtifactKey) ?: continue
      if (obj.path("kind").asText() !in kinds) continue
      consumer(obj, artifactKey)
    }
  }

  private fun parseLine(
    line: String,
    artifactKeyByPath: Map<Path, ArtifactKey>,
    fallbackArtifactKey: ArtifactKey?,
  ): Pair<JsonNode, ArtifactKey?>? {
    val trimmed = line.trim()
    // Only lines that start with an object brace are parsed. Array lines and log noise return null
    // instead of throwing.
    if (trimmed.isBlank() || !trimmed.startsWith("{")) return null
    val obj = runCatching { JsonSupport.mapper.readTree(trimmed) }.getOrNull() ?: return null
    val sourcePath = obj.path("sourcePath").asText().trim()
    // sourcePath is made absolute and normalised so it can match the map's keys, and a relative
    // path is resolved against the working directory. A blank, invalid or unmapped path falls back
    // to fallbackArtifactKey, which can itself be null.
    val artifactKey =
      sourcePath.takeIf { it.isNotBlank() }
        ?.let { runCatching { Path.of(it).toAbsolutePath().normalize() }.getOrNull() }
        ?.let { artifactKeyByPath[it] }
        ?: fallbackArtifactKey
    return obj to artifactKey
  }

  private fun ingestType(
    obj: JsonNode,
    artifactKey: ArtifactKey?,
    universe: MutableUniverse,
  ) {
    // A record without an fqn is dropped. A type that fails isVisible is dropped before upsert, so
    // its parents are never recorded either.
    val fqn = obj.path("fqn").asText().ifBlank { return }
    val genericArity = obj.path("genericArity").asInt(0)
    val langFamily = ExternalLangFamily.DOTNET
    val visibility = parseVisibility(obj.path("visibility").asText())
    if (!isVisible(visibility)) return

    val typeId = typeId(langFamily, fqn, genericArity)
    // When simpleName is absent it is cut from the fqn after the last ':' and then after the last
    // '.', so "System.Collections.List" gives "List".
    val simpleName = obj.path("simpleName").asText().ifBlank { fqn.substringAfterLast(':').substringAfterLast('.') }
    val type =
      ExternalTypeCore(
        id = typeId,
        langFamily = langFamily,
        fqn = fqn,
        simpleName = simpleName,
        genericArity = genericArity,
        moduleOrAssembly = obj.path("assembly").asText().ifBlank { "dotnet" },
        visibility = visibility,
        kind = parseTypeKind(obj.path("typeKind").asText()),
      )
    // The parent edges use the id that upsertType returns, not the locally computed typeId.
    val storedTypeId = universe.upsertType(type, artifactKey)

    for (parentNode in obj.path("parents")) {
      val parentFqn = parentNode.path("fqn").asText().trim()
      if (parentFqn.isBlank()) continue
      val parentGenericArity = parentNode.path("genericArity").asInt(0)
      // A parent is stored as a stub with an empty assembly, PUBLIC visibility and CLASS kind, and
      // it is upserted without an artifact key.
      val parentType =
        ExternalTypeCore(
          id = typeId(langFamily, parentFqn, parentGenericArity),
          langFamily = langFamily,
          fqn = parentFqn,
          simpleName = parentFqn.substringAfterLast(':').substringAfterLast('.'),
          genericArity = parentGenericArity,
          moduleOrAssembly = "",
          visibility = ExternalSymbolVisibility.PUBLIC,
          kind = TypeKind.CLASS,
        )
      universe.addParent(typeId = storedTypeId, parentTypeId = universe.upsertType(parentType))
    }
  }

  private fun ingestMethod(
    obj: JsonNode,
    artifactKey: ArtifactKey?,
    universe: MutableUniverse,
  ) {
    val visibility = parseVisibility(obj.path("visibility").asText())
    if (!isVisible(visibility)) return

    // The owner type is upserted before the name is checked, so a visible record with a blank name
    // still creates its owner type.
    val ownerFqn = obj.path("ownerFqn").asText().ifBlank { return }
    val ownerGenericArity = obj.path("ownerGenericArity").asInt(0)
    val langFamily = ExternalLangFamily.DOTNET
    val ownerTypeId =
      universe
        .upsertType(
          ExternalTypeCore(
            id = typeId(langFamily, ownerFqn, ownerGenericArity),
            langFamily = langFamily,
            fqn = ownerFqn,
            simpleName = ownerFqn.substringAfterLast(':').substringAfterLast('.'),
            genericArity = ownerGenericArity,
            moduleOrAssembly = obj.path("assembly").asText().ifBlank { "dotnet" },
            visibility = ExternalSymbolVisibility.PUBLIC,
            kind = TypeKind.CLASS,
          ),
          artifactKey,
        )

    val name = obj.path("name").asText().ifBlank { return }
    val totalParams = obj.path("totalParams").asInt(0)
    // requiredParams defaults to totalParams, which treats every parameter as required when the
    // field is missing.
    val requiredParams = obj.path("requiredParams").asInt(totalParams)
    val hasVarargs = obj.path("hasVarargs").asBoolean(false)
    // Without a signature the id falls back to name/arity, e.g. "Add/2". Two overloads with the
    // same arity then hash to the same methodId.
    val signature = obj.path("signature").asText().ifBlank { "$name/$totalParams" }
    val methodId = StableHashService.hash64("EXT-M|DOTNET|$ownerFqn|$ownerGenericArity|$signature")

    val paramTypes = obj.path("paramTypes").map { parseTypeHintNode(it) }
    val paramNames = obj.path("paramNames").map { it.asText().trim().ifBlank { null } }
    val returnType = parseTypeHintNode(obj.path("returnType"))

    // The vararg element type is the last parameter type with one array rank removed.
    val varargElementType =
      if (hasVarargs && paramTypes.isNotEmpty()) {
        // For example, a last parameter with arrayRanks [1] gives an element type with []. A last
        // type without ranks is kept as it is, and a null last type gives null.
        paramTypes.last()?.let { last ->
          if (last.arrayRanks.isNotEmpty()) last.copy(arrayRanks = last.arrayRanks.dropLast(1)) else last
        }
      } else {
        null
      }

    val typeSig =
      MethodTypeSig(
        requiredParams = requiredParams,
        totalParams = totalParams,
        isVarargs = hasVarargs,
        varargElementType = varargElementType,
        paramTypes = paramTypes,
        returnType = returnType,
        isGeneric = obj.path("isGeneric").asBoolean(false),
      )
    val methodCore =
      ExternalMethodCore(
        id = methodId,
        ownerTypeId = ownerTypeId,
        name = name,
        isStatic = obj.path("isStatic").asBoolean(false),
        visibility = visibility,
        requiredParams = requiredParams,
        totalParams = totalParams,
        hasVarargs = hasVarargs,
        isConstructor = obj.path("isConstructor").asBoolean(false),
      )
    universe.addMethod(
      core = methodCore,
      typeSig = ExternalMethodTypeSig(methodId = methodId, typeSig = typeSig, paramNames = (0 until totalParams).map { paramNames.getOrNull(it) }),
      artifactKey = artifactKey,
    )
    // Indexing is keyed by name only. When overloads share a name, the method ingested last is the
    // one that accessor lookup returns.
    indexMethod(ownerTypeId, name, methodId)
  }

  private fun ingestField(
    obj: JsonNode,
    artifactKey: ArtifactKey?,
    universe: MutableUniverse,
  ) {
    val visibility = parseVisibility(obj.path("visibility").asText())
    if (!isVisible(visibility)) return
    val ownerFqn = obj.path("ownerFqn").asText().ifBlank { return }
    val ownerGenericArity = obj.path("ownerGenericArity").asInt(0)
    // upsertOwnerType reads ownerGenericArity again itself, so the owner id and the fieldId hash
    // below use the same arity.
    val ownerTypeId = upsertOwnerType(obj, artifactKey, universe, ownerFqn)

    val name = obj.path("name").asText().ifBlank { return }
    // The field id depends only on owner fqn, owner arity and name, so a repeated record produces
    // the same id.
    val fieldId = StableHashService.hash64("EXT-F|DOTNET|$ownerFqn|$ownerGenericArity|$name")
    universe.addField(
      core =
        ExternalFieldCore(
          id = fieldId,
          ownerTypeId = ownerTypeId,
          name = name,
          isStatic = obj.path("isStatic").asBoolean(false),
          visibility = visibility,
        ),
      typeSig = ExternalFieldTypeSig(fieldId = fieldId, type = parseTypeHintNode(obj.path("fieldType"))),
      artifactKey = artifactKey,
    )
  }

  private fun ingestProperty(
    obj: JsonNode,
    artifactKey: ArtifactKey?,
    universe: MutableUniverse,
  ) {
    val visibility = parseVisibility(obj.path("visibility").asText())
    if (!isVisible(visibility)) return
    val ownerFqn = obj.path("ownerFqn").asText().ifBlank { return }
    val ownerGenericArity = obj.path("ownerGenericArity").asInt(0)
    val ownerTypeId = upsertOwnerType(obj, artifactKey, universe, ownerFqn)

    val name = obj.path("name").asText().ifBlank { return }
    val propertyId = StableHashService.hash64("EXT-P|DOTNET|$ownerFqn|$ownerGenericArity|$name")
    // Accessor names are looked up under the owner id computed here. The lookup finds a method
    // only if that method's record had the same ownerFqn and ownerGenericArity and was ingested
    // earlier by this instance.
    val getterMethodId =
      obj.path("getterName").asText().trim().takeIf { it.isNotBlank() }
        ?.let { methodName -> resolveAccessorMethodId(ownerTypeId, methodName) }
    val setterMethodId =
      obj.path("setterName").asText().trim().takeIf { it.isNotBlank() }
        ?.let { methodName -> resolveAccessorMethodId(ownerTypeId, methodName) }
    universe.addProperty(
      core =
        ExternalPropertyCore(
          id = propertyId,
          ownerTypeId = ownerTypeId,
          name = name,
          isStatic = obj.path("isStatic").asBoolean(false),
          visibility = visibility,
        ),
      typeSig = ExternalPropertyTypeSig(propertyId = propertyId, type = parseTypeHintNode(obj.path("propertyType"))),
      accessors =
        ExternalPropertyAccessors(
          propertyId = propertyId,
          getterMethodId = getterMethodId,
          setterMethodId = setterMethodId,
        ),
      artifactKey = artifactKey,
    )
  }

  /**
   * Builds the same placeholder owner that ingestMethod builds inline: PUBLIC, CLASS, with the
   * record's assembly or "dotnet". It returns the id that the universe stores.
   */
  private fun upsertOwnerType(
    obj: JsonNode,
    artifactKey: ArtifactKey?,
    universe: MutableUniverse,
    ownerFqn: String,
  ): Long {
    val ownerGenericArity = obj.path("ownerGenericArity").asInt(0)
    val langFamily = ExternalLangFamily.DOTNET
    return universe.upsertType(
      ExternalTypeCore(
        id = typeId(langFamily, ownerFqn, ownerGenericArity),
        langFamily = langFamily,
        fqn = ownerFqn,
        simpleName = ownerFqn.substringAfterLast(':').substringAfterLast('.'),
        genericArity = ownerGenericArity,
        moduleOrAssembly = obj.path("assembly").asText().ifBlank { "dotnet" },
        visibility = ExternalSymbolVisibility.PUBLIC,
        kind = TypeKind.CLASS,
      ),
      artifactKey,
    )
  }

  /**
   * This map is per-instance state that lives across ingest and ingestLine calls. It maps an owner
   * type id to method names and each name to a methodId.
   */
  private val methodIdByOwnerAndName = HashMap<Long, MutableMap<String, Long>>()

  private fun indexMethod(
    ownerTypeId: Long,
    name: String,
    methodId: Long,
  ) {
    methodIdByOwnerAndName.getOrPut(ownerTypeId) { HashMap() }[name] = methodId
  }

  private fun resolveAccessorMethodId(
    ownerTypeId: Long,
    name: String,
  ): Long? = methodIdByOwnerAndName[ownerTypeId]?.get(name)

  /**
   * A missing or JSON-null node yields null, and any other node yields a hint even when all its
   * fields are empty. Nested args are parsed recursively, and children that yield null are
   * dropped.
   */
  private fun parseTypeHintNode(node: JsonNode?): TypeHint? {
    node ?: return null
    if (node.isMissingNode || node.isNull) return null
    return TypeHint(
      fqn = node.path("fqn").asText().trim().ifBlank { null },
      genericArity = node.path("genericArity").asInt(0),
      primitive =
        when (node.path("primitive").asText().trim().uppercase(Locale.US)) {
          "STRING" -> PrimitiveKind.STRING
          "CHAR" -> PrimitiveKind.CHAR
          "NUMBER_INT" -> PrimitiveKind.NUMBER_INT
          "NUMBER_FLOAT" -> PrimitiveKind.NUMBER_FLOAT
          "BOOLEAN" -> PrimitiveKind.BOOLEAN
          else -> null
        },
      genericParamName = node.path("genericParamName").asText().trim().ifBlank { null },
      genericParamIndex = node.path("genericParamIndex").takeIf { !it.isMissingNode && !it.isNull }?.asInt(),
      args = node.path("args").mapNotNull { parseTypeHintNode(it) },
      isNullable = node.path("isNullable").asBoolean(false),
      arrayRanks = node.path("arrayRanks").map { it.asInt() },
      kind =
        when (node.path("kind").asText().trim().lowercase(Locale.US)) {
          "named" -> TypeHintKind.NAMED
          "primitive" -> TypeHintKind.PRIMITIVE
          "type_parameter" -> TypeHintKind.TYPE_PARAMETER
          else -> TypeHintKind.UNKNOWN
        },
    )
  }

  /**
   * The key has the form "EXT-T|DOTNET|fqn|arity", so List with arity 0 and List with arity 1 get
   * different ids.
   */
  private fun typeId(
    langFamily: ExternalLangFamily,
    fqn: String,
    genericArity: Int,
  ): Long = StableHashService.hash64("EXT-T|${langFamily.name}|$fqn|$genericArity")

  /**
   * Blank or unrecognised text, "internal" included, maps to INTERNAL. Whether such a symbol is
   * kept then depends on isVisible.
   */
  private fun parseVisibility(raw: String): ExternalSymbolVisibility =
    when (raw.trim().uppercase(Locale.US)) {
      "PUBLIC" -> ExternalSymbolVisibility.PUBLIC
      "PRIVATE" -> ExternalSymbolVisibility.PRIVATE
      "PROTECTED" -> ExternalSymbolVisibility.PROTECTED
      else -> ExternalSymbolVisibility.INTERNAL
    }

  /**
   * Blank or unrecognised text maps to CLASS, and UNKNOWN is returned only when the text names it
   * explicitly.
   */
  private fun parseTypeKind(raw: String): TypeKind =
    when (raw.trim().uppercase(Locale.US)) {
      "INTERFACE" -> TypeKind.INTERFACE
      "STRUCT" -> TypeKind.STRUCT
      "ENUM" -> TypeKind.ENUM
      "RECORD" -> TypeKind.RECORD
      "OBJECT" -> TypeKind.OBJECT
      "UNKNOWN" -> TypeKind.UNKNOWN
      else -> TypeKind.CLASS
    }
}
