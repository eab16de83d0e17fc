/*
 * Reads one compiled class with ASM and registers its visible fields and methods into the owner's
 * universe, keyed by hashed stable strings. Each non-synthetic field name goes into
 * `declaredFieldNames` before the visibility check, so that set also holds hidden fields. Visible
 * fields are registered right away. Each kept method is handed to a `JvmMethodParamVisitor`, which
 * gathers parameter names and registers the method only when ASM calls its `visitEnd`.
 */
package com.jetbrains.qodana.codegraph.external.jvm.ingest

import com.jetbrains.qodana.codegraph.external.ExternalFieldCore
import com.jetbrains.qodana.codegraph.external.ExternalFieldTypeSig
import com.jetbrains.qodana.codegraph.external.common.StableHashService
import com.jetbrains.qodana.codegraph.external.common.isVisible
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.FieldVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

internal class JvmMemberClassVisitor(
    private val declaredFieldNames: LinkedHashSet<String>,
    private val owner: JvmClassMemberCollector,
    private val propertySynthesizer: JvmPropertySynthesizer,
) : ClassVisitor(Opcodes.ASM9) {
    override fun visitField(access: Int, name: String?, descriptor: String?, signature: String?, value: Any?): FieldVisitor? {
        val fieldName = name ?: return null
        val desc = descriptor ?: return null
        // Synthetic fields are skipped before their name is recorded, so they never appear in
        // `declaredFieldNames`.
        if ((access and Opcodes.ACC_SYNTHETIC) != 0) return null
        declaredFieldNames += fieldName
        val visibility = parseJvmVisibility(access)
        if (!isVisible(visibility)) return null
        // The key uses only the owner name and field name, without the descriptor, so the same
        // field yields the same id on every run.
        val fieldStableKey = "EXT-F|JVM|${owner.ownerFqn}|$fieldName"
        val fieldId = StableHashService.hash64(fieldStableKey)
        owner.universe.addField(
            ExternalFieldCore(
                id = fieldId,
                ownerTypeId = owner.ownerTypeId,
                name = fieldName,
                isStatic = (access and Opcodes.ACC_STATIC) != 0,
                visibility = visibility,
            ),
            ExternalFieldTypeSig(
                fieldId = fieldId,
                type = parseJvmFieldTypeHint(
                    descriptor = desc,
                    signature = signature,
                    classTypeParameters = owner.classTypeParameters,
                ),
            ),
            owner.artifactKey,
        )
        // Returning null tells ASM not to visit the field's annotations or attributes.
        return null
    }

    override fun visitMethod(access: Int, name: String?, descriptor: String?, signature: String?, exceptions: Array<out String>?): MethodVisitor? {
        val methodName = name ?: return null
        val desc = descriptor ?: return null
        // Bridge and synthetic methods are skipped, so each declared method is registered once.
        if ((access and Opcodes.ACC_SYNTHETIC) != 0 || (access and Opcodes.ACC_BRIDGE) != 0) return null
        val visibility = parseJvmVisibility(access)
        if (!isVisible(visibility)) return null
        val methodTypes = parseJvmMethodTypes(
            descriptor = desc,
            signature = signature,
            classTypeParameters = owner.classTypeParameters,
        )
        val totalParams = methodTypes.paramTypes.size
        val hasVarargs = (access and Opcodes.ACC_VARARGS) != 0
        val paramTypes = methodTypes.paramTypes
        // Every name starts as null and stays null unless a `visitParameter` call fills its slot.
        val paramNames = MutableList(totalParams) { null as String? }
        // The vararg element type is the last parameter type with one array rank removed.
        val varargElementType = if (hasVarargs && paramTypes.isNotEmpty()) {
            val last = paramTypes.lastOrNull()
            // If the last parameter somehow has no array rank, it is used unchanged as the element
            // type.
            if (last != null && last.arrayRanks.isNotEmpty()) last.copy(arrayRanks = last.arrayRanks.dropLast(1)) else last
        } else {
            null
        }
        val returnType = methodTypes.returnType
        // Registration waits for the returned visitor's `visitEnd`, after ASM has reported any
        // parameter names.
        return JvmMethodParamVisitor(
            paramNames = paramNames,
            totalParams = totalParams,
            hasVarargs = hasVarargs,
            varargElementType = varargElementType,
            paramTypes = paramTypes,
            returnType = returnType,
            methodTypes = methodTypes,
            owner = owner,
            methodName = methodName,
            desc = desc,
            access = access,
            visibility = visibility,
            propertySynthesizer = propertySynthesizer,
        )
    }
}
