/*
 * Turns the getter and setter methods of one JVM owner type into property records. Each method
 * passed to collect is checked against get/is/set naming and signature rules; a match yields a
 * JvmPropertyName, which is grouped by a JvmPropertyKey into a shared candidate map. Calls to
 * collect must all come before flush, which turns each grouped candidate into a property with a
 * hash-based id and its getter and setter ids, and adds it to the universe.
 */
package com.jetbrains.qodana.codegraph.external.jvm.ingest

import com.jetbrains.qodana.codegraph.external.ExternalMethodCore
import com.jetbrains.qodana.codegraph.external.ExternalMethodTypeSig
import com.jetbrains.qodana.codegraph.external.ExternalPropertyAccessors
import com.jetbrains.qodana.codegraph.external.ExternalPropertyCore
import com.jetbrains.qodana.codegraph.external.ExternalPropertyTypeSig
import com.jetbrains.qodana.codegraph.external.ExternalSymbolVisibility
import com.jetbrains.qodana.codegraph.external.MethodTypeSig
import com.jetbrains.qodana.codegraph.external.PrimitiveKind
import com.jetbrains.qodana.codegraph.external.TypeHint
import com.jetbrains.qodana.codegraph.external.common.ArtifactKey
import com.jetbrains.qodana.codegraph.external.common.MutableUniverse
import com.jetbrains.qodana.codegraph.external.common.StableHashService

/**
 * Derives Java accessor-backed properties from collected methods for a single owner.
 *
 * Methods are fed through [collect]; getters and setters that share a name, staticness and
 * value type are coalesced, and [flush] then adds one property per such group to [universe].
 */
internal class JvmPropertySynthesizer(
    private val ownerFqn: String,
    private val ownerTypeId: Long,
    private val artifactKey: ArtifactKey,
    private val universe: MutableUniverse,
    private val declaredFieldNames: Set<String>,
) {
    /**
     * Insertion order is kept, so flush adds properties in the order their first accessor was
     * collected.
     */
    private val propertyCandidates = LinkedHashMap<JvmPropertyKey, JvmPropertyCandidate>()

    /**
     * Constructors and methods with no type signature never become accessors.
     */
    fun collect(method: ExternalMethodCore, signature: ExternalMethodTypeSig) {
        if (method.isConstructor) return
        val typeSig = signature.typeSig ?: return
        // The getter form is tried first; a method that fits neither form is ignored.
        val propertyName = getterPropertyName(method.name, typeSig)
            ?: setterPropertyName(method.name, typeSig)
            ?: return
        // The type goes into the key, so `getValue(): int` and `setValue(long)` form two separate
        // candidates rather than one property.
        val key = JvmPropertyKey(propertyName.name, method.isStatic, propertyTypeKey(propertyName.typeHint))
        // Visibility and type are seeded from whichever accessor arrives first, then adjusted by
        // the copy below.
        val candidate = propertyCandidates.getOrPut(key) {
            JvmPropertyCandidate(
                name = propertyName.name,
                visibility = method.visibility,
                isStatic = method.isStatic,
                typeHint = propertyName.typeHint,
            )
        }
        // The first getter/setter seen for a key wins; visibility widens to the most visible accessor.
        propertyCandidates[key] = candidate.copy(
            visibility = moreVisible(candidate.visibility, method.visibility),
            typeHint = candidate.typeHint ?: propertyName.typeHint,
            getterMethodId = if (propertyName.isGetter) candidate.getterMethodId ?: method.id else candidate.getterMethodId,
            setterMethodId = if (!propertyName.isGetter) candidate.setterMethodId ?: method.id else candidate.setterMethodId,
        )
    }

    fun flush() {
        for (entry in propertyCandidates.entries) {
            val key = entry.key
            val candidate = entry.value
            if (candidate.getterMethodId == null && candidate.setterMethodId == null) continue
            // The id comes from a stable hash of owner and key parts, so the same owner, name,
            // staticness and type always give the same id across runs.
            val propertyId = StableHashService.hash64(
                "EXT-P|JVM|$ownerFqn|${key.name}|${key.isStatic}|${key.typeKey}"
            )
            universe.addProperty(
                ExternalPropertyCore(
                    propertyId,
                    ownerTypeId,
                    candidate.name,
                    candidate.isStatic,
                    candidate.visibility,
                ),
                ExternalPropertyTypeSig(propertyId, candidate.typeHint),
                ExternalPropertyAccessors(
                    propertyId,
                    candidate.getterMethodId,
                    candidate.setterMethodId,
                ),
                artifactKey,
            )
        }
    }

    private fun getterPropertyName(name: String, typeSig: MethodTypeSig): JvmPropertyName? {
        if (name.startsWith("get") && name.length > 3 &&
            typeSig.totalParams == 0 && typeSig.returnType != null
        ) {
            // Example: `getName()` returns "name", but if the owner declares a field `Name` it
            // stays "Name".
            return JvmPropertyName(
                name = normalizeAccessorPropertyName(name.substring(3)),
                typeHint = typeSig.returnType,
                isGetter = true,
            )
        }
        if (name.startsWith("is") && name.length > 2 &&
            typeSig.totalParams == 0 && isBooleanLike(typeSig.returnType)
        ) {
            // The whole method name is kept, so `isEnabled()` gives property "isEnabled", which
            // differs from "enabled" produced by `getEnabled()`.
            return JvmPropertyName(name, typeSig.returnType, isGetter = true)
        }
        return null
    }

    private fun setterPropertyName(name: String, typeSig: MethodTypeSig): JvmPropertyName? {
        // Only single-parameter methods with no return type count; a builder-style `setX` that
        // returns a value is not a setter here.
        if (name.startsWith("set") && name.length > 3 &&
            typeSig.totalParams == 1 && typeSig.returnType == null
        ) {
            return JvmPropertyName(
                name = normalizeAccessorPropertyName(name.substring(3)),
                typeHint = typeSig.paramTypes.firstOrNull(),
                isGetter = false,
            )
        }
        return null
    }

    private fun normalizeAccessorPropertyName(raw: String): String {
        // A suffix that exactly matches a declared field name keeps its case.
        if (raw in declaredFieldNames) return raw
        return decapitalizePropertyName(raw)
    }

    private fun decapitalizePropertyName(raw: String): String =
        // Names starting with two capitals (`URLHandler`, `URL`) are kept as-is.
        when {
            raw.isBlank() -> raw
            // Example: "URL" and "URLHandler" stay unchanged.
            raw.length > 1 && raw[0].isUpperCase() && raw[1].isUpperCase() -> raw
            // Example: "Name" becomes "name" and "X" becomes "x".
            raw.isNotEmpty() -> raw[0].lowercase() + raw.substring(1)
            else -> raw
        }

    private fun isBooleanLike(typeHint: TypeHint?): Boolean =
        typeHint != null && (typeHint.primitive == PrimitiveKind.BOOLEAN || typeHint.fqn == "java:java.lang:Boolean")

    private fun propertyTypeKey(typeHint: TypeHint?): String {
        // Accessors with an unknown type all share the "?" key for a given name and staticness.
        if (typeHint == null) return "?"
        return buildString {
            append(typeHint.kind.name)
            append('|')
            append(typeHint.fqn ?: typeHint.primitive?.name ?: typeHint.genericParamName ?: "?")
            append('|')
            append(typeHint.genericArity)
            append('|')
            append(typeHint.genericParamIndex)
            append('|')
            // Nullability is included, so a nullable getter and a non-null setter of otherwise
            // equal type are not merged.
            append(typeHint.isNullable)
            append('|')
            append(typeHint.arrayRanks.joinToString(prefix = "[", postfix = "]"))
            if (typeHint.args.isNotEmpty()) {
                append('|')
                // Type arguments are keyed recursively, so `List<String>` and `List<Integer>` give
                // different keys.
                append(typeHint.args.joinToString(",") { arg -> propertyTypeKey(arg) })
            }
        }
    }

    private fun moreVisible(
        a: ExternalSymbolVisibility,
        b: ExternalSymbolVisibility,
    ): ExternalSymbolVisibility = when {
        // Ranking is PUBLIC, PROTECTED, INTERNAL, PRIVATE; for example, a private getter with a
        // protected setter yields PROTECTED.
        a == ExternalSymbolVisibility.PUBLIC || b == ExternalSymbolVisibility.PUBLIC -> ExternalSymbolVisibility.PUBLIC
        a == ExternalSymbolVisibility.PROTECTED || b == ExternalSymbolVisibility.PROTECTED -> ExternalSymbolVisibility.PROTECTED
        a == ExternalSymbolVisibility.INTERNAL || b == ExternalSymbolVisibility.INTERNAL -> ExternalSymbolVisibility.INTERNAL
        else -> ExternalSymbolVisibility.PRIVATE
    }
}
