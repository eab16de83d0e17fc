/*
 * Collects one method's parameter names, then registers the method once ASM finishes visiting it.
 * `visitParameter` fills names by position, and `visitEnd` builds the type signature and the
 * method record. `visitEnd` derives the method id from the owner, name and descriptor, and adds
 * the method to the owner's universe. When the owner enables it, `visitEnd` also passes the method
 * to the property synthesizer.
 */
package com.jetbrains.qodana.codegraph.external.jvm.ingest

import com.jetbrains.qodana.codegraph.external.ExternalMethodCore
import com.jetbrains.qodana.codegraph.external.ExternalMethodTypeSig
import com.jetbrains.qodana.codegraph.external.ExternalSymbolVisibility
import com.jetbrains.qodana.codegraph.external.MethodTypeSig
import com.jetbrains.qodana.codegraph.external.TypeHint
import com.jetbrains.qodana.codegraph.external.common.StableHashService
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

internal class JvmMethodParamVisitor(
    private val paramNames: MutableList<String?>,
    private val totalParams: Int,
    private val hasVarargs: Boolean,
    private val varargElementType: TypeHint?,
    private val paramTypes: List<TypeHint?>,
    private val returnType: TypeHint?,
    private val methodTypes: JvmParsedMethodTypes,
    private val owner: JvmClassMemberCollector,
    private val methodName: String,
    private val desc: String,
    private val access: Int,
    private val visibility: ExternalSymbolVisibility,
    private val propertySynthesizer: JvmPropertySynthesizer,
) : MethodVisitor(Opcodes.ASM9) {
    /**
     * Position of the next `visitParameter` call, advanced even when a name is ignored.
     */
    private var parameterIndex = 0

    override fun visitParameter(name: String?, access: Int) {
        // Reported parameters beyond the descriptor's count are dropped; blank names are stored as
        // null.
        if (parameterIndex < paramNames.size) {
            paramNames[parameterIndex] = name?.takeIf(String::isNotBlank)
        }
        parameterIndex++
    }

    override fun visitEnd() {
        val sig = MethodTypeSig(
            totalParams = totalParams,
            requiredParams = totalParams,
            isVarargs = hasVarargs,
            varargElementType = varargElementType,
            paramTypes = paramTypes,
            returnType = returnType,
            isGeneric = methodTypes.isGeneric,
        )
        // The descriptor sets overloads apart: foo(I)V and foo(J)V yield different keys and ids.
        val methodStableKey = "EXT-M|JVM|${owner.ownerFqn}|$methodName|$desc"
        val methodId = StableHashService.hash64(methodStableKey)
        val core = ExternalMethodCore(
            id = methodId,
            ownerTypeId = owner.ownerTypeId,
            name = methodName,
            isStatic = (access and Opcodes.ACC_STATIC) != 0,
            visibility = visibility,
            totalParams = totalParams,
            requiredParams = totalParams,
            hasVarargs = hasVarargs,
            isConstructor = methodName == "<init>",
        )
        val typeSig = ExternalMethodTypeSig(
            methodId = methodId,
            typeSig = sig,
            paramNames = paramNames.toList(),
        )
        owner.universe.addMethod(core, typeSig, owner.artifactKey)
        // Accessor-property synthesis runs only after the method itself is registered, and only
        // when the owner enables it.
        if (owner.enableAccessorPropertySynthesis) {
            propertySynthesizer.collect(method = core, signature = typeSig)
        }
    }
}
