/*
 * Walks one compiled class with an ASM `ClassVisitor` and registers its visible fields and methods
 * in the shared `MutableUniverse` under the given owner and artifact. IDs are 64-bit stable
 * hashes, so the same member always gets the same ID. Each method is recorded only in its
 * `visitEnd` callback, once parameter names are known. When accessor synthesis is on, each
 * recorded method also goes to a `JvmPropertySynthesizer`, which shares the set of declared field
 * names. That synthesizer is flushed only after the whole class has been visited.
 */
package com.jetbrains.qodana.codegraph.external.jvm.ingest

import com.jetbrains.qodana.codegraph.external.ExternalFieldCore
import com.jetbrains.qodana.codegraph.external.ExternalFieldTypeSig
import com.jetbrains.qodana.codegraph.external.ExternalMethodCore
import com.jetbrains.qodana.codegraph.external.ExternalMethodTypeSig
import com.jetbrains.qodana.codegraph.external.MethodTypeSig
import com.jetbrains.qodana.codegraph.external.TypeHint
import com.jetbrains.qodana.codegraph.external.common.ArtifactKey
import com.jetbrains.qodana.codegraph.external.common.MutableUniverse
import com.jetbrains.qodana.codegraph.external.common.StableHashService
import com.jetbrains.qodana.codegraph.external.common.isVisible
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.FieldVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Each instance is bound to one owner type and artifact, and its type-parameter names are used
 * when resolving generic member signatures.
 */
internal class JvmClassMemberCollector(
  val ownerFqn: String,
  val ownerTypeId: Long,
  val artifactKey: ArtifactKey,
  val universe: MutableUniverse,
  val enableAccessorPropertySynthesis: Boolean,
  val classTypeParameters: List<String>,
) {
  fun collect(reader: ClassReader) {
    // Collects every non-synthetic field name, including fields that are filtered out later as not
    // visible. The set is a `LinkedHashSet`, so it keeps declaration order.
    val declaredFieldNames = LinkedHashSet<String>()
    val propertySynthesizer = JvmPropertySynthesizer(ownerFqn, ownerTypeId, artifactKey, universe, declaredFieldNames)

    val visitor = object : ClassVisitor(Opcodes.ASM9) {
      override fun visitField(access: Int, name: String?, descriptor: String?, signature: String?, value: Any?): FieldVisitor? {
        if (name == null || descriptor == null) return null
        if (access and Opcodes.ACC_SYNTHETIC != 0) return null
        // The name is recorded before the visibility check, so hidden fields still end up in the
        // set that the synthesizer reads.
        declaredFieldNames.add(name)

        val visibility = parseJvmVisibility(access)
        if (!isVisible(visibility)) return null

        // The hash key is built from the owner and the field name only, so two fields with the
        // same name on one owner would get the same ID.
        val fieldId = StableHashService.hash64("EXT-F|JVM|$ownerFqn|$name")
        universe.addField(
          core = ExternalFieldCore(
            id = fieldId,
            ownerTypeId = ownerTypeId,
            name = name,
            isStatic = access and Opcodes.ACC_STATIC != 0,
            visibility = visibility,
          ),
          typeSig = ExternalFieldTypeSig(
            fieldId = fieldId,
            type = parseJvmFieldTypeHint(descriptor, signature, classTypeParameters),
          ),
          artifactKey = artifactKey,
        )
        // Returning null means ASM does not report the field's annotations or attributes.
        return null
      }

      override fun visitMethod(access: Int, name: String?, descriptor: String?, signature: String?, exceptions: Array<out String>?): MethodVisitor? {
        if (name == null || descriptor == null) return null
        // Bridge and synthetic methods are excluded, so only declared methods are registered.
        if (access and Opcodes.ACC_SYNTHETIC != 0 || access and Opcodes.ACC_BRIDGE != 0) return null

        val visibility = parseJvmVisibility(access)
        if (!isVisible(visibility)) return null

        val parsedTypes = parseJvmMethodTypes(descriptor, signature, classTypeParameters)
        // The arity comes from the parsed parameter list and is used both to size the name list
        // and to fill both parameter counts.
        val arity = parsedTypes.paramTypes.size
        val isVarargs = access and Opcodes.ACC_VARARGS != 0

        // For varargs, the last param type is the array type. Strip one rank to get component type.
        val varargsElementType: TypeHint? = if (isVarargs && parsedTypes.paramTypes.isNotEmpty()) {
          val lastParam = parsedTypes.paramTypes.lastOrNull()
          if (lastParam != null && lastParam.arrayRanks.isNotEmpty()) {
            // For `String...` the last parameter is `String[]` with ranks [1], and dropping one
            // rank gives plain `String`.
            lastParam.copy(arrayRanks = lastParam.arrayRanks.dropLast(1))
          } else {
            // A varargs method whose last parameter has no array rank keeps that type unchanged as
            // its element type.
            lastParam
          }
        } else {
          null
        }

        return object : MethodVisitor(Opcodes.ASM9) {
          private var paramIndex = 0
          /**
           * Starts as one null per parameter, so methods without parameter metadata still get a
           * name list of the right length.
           */
          private val paramNames = (0 until arity).map { null as String? }.toMutableList()

          override fun visitParameter(name: String?, access: Int) {
            if (paramIndex < paramNames.size) {
              // Entries beyond the arity are ignored, and blank names are stored as null.
              paramNames[paramIndex] = if (name.isNullOrBlank()) null else name
            }
            // The counter advances even for ignored entries, so later names stay aligned with
            // their own positions.
            paramIndex++
          }

          override fun visitEnd() {
            val methodTypeSig = MethodTypeSig(
              requiredParams = arity,
              totalParams = arity,
              isVarargs = isVarargs,
              varargElementType = varargsElementType,
              paramTypes = parsedTypes.paramTypes,
              returnType = parsedTypes.returnType,
              isGeneric = parsedTypes.isGeneric,
            )
            // The descriptor is part of the key, so overloads that share a name get different IDs.
            val methodId = StableHashService.hash64("EXT-M|JVM|$ownerFqn|$name|$descriptor")
            val method = ExternalMethodCore(
              id = methodId,
              ownerTypeId = ownerTypeId,
              name = name,
              isStatic = access and Opcodes.ACC_STATIC != 0,
              visibility = visibility,
              requiredParams = arity,
              totalParams = arity,
              hasVarargs = isVarargs,
              isConstructor = name == "<init>",
            )
            val methodTypeInfo = ExternalMethodTypeSig(
              methodId = methodId,
              typeSig = methodTypeSig,
              paramNames = paramNames.toList(),
            )
            universe.addMethod(method, methodTypeInfo, artifactKey)
            if (enableAccessorPropertySynthesis) {
              // The synthesizer is fed only methods that passed the synthetic, bridge and
              // visibility filters.
              propertySynthesizer.collect(method, methodTypeInfo)
            }
          }
        }
      }
    }

    // Only signatures are needed, so method bodies and stack frames are not parsed. Debug
    // attributes are read, because ASM reports MethodParameters names only with them.
    reader.accept(visitor, ClassReader.SKIP_CODE or ClassReader.SKIP_FRAMES)
    // Runs after `accept` has returned, once every field name is in `declaredFieldNames`.
    if (enableAccessorPropertySynthesis) propertySynthesizer.flush()
  }
}
