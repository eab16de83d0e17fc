/*
 * Collects the type hints of a method's parameters and return value by acting as the outer visitor
 * for a SignatureReader. Each parameter and the return type get their own JvmTypeSignatureCapture,
 * whose callback writes into this object's state. result() must be called after accept has
 * finished.
 */
package com.jetbrains.qodana.codegraph.external.jvm.ingest

import com.jetbrains.qodana.codegraph.external.TypeHint
import com.jetbrains.qodana.codegraph.external.TypeHintKind
import org.objectweb.asm.Opcodes
import org.objectweb.asm.signature.SignatureVisitor

/** Captures a method's parameter and return [TypeHint]s from its Signature attribute. */
internal class JvmMethodSignatureCapture(
    private val classTypeParameters: List<String>,
) : SignatureVisitor(Opcodes.ASM9) {
    /**
     * The same list instance is given to every nested capture, so type parameters declared before
     * the parameter types are already present when those captures run.
     */
    private val methodTypeParameters = mutableListOf<String>()
    /**
     * Null hints are kept, so the list size stays comparable with the descriptor's parameter
     * count.
     */
    private val paramTypes = mutableListOf<TypeHint?>()
    private var returnType: TypeHint? = null
    /**
     * Set only by declared method type parameters; result() also treats generic-looking types as
     * generic.
     */
    private var isGeneric: Boolean = false

    override fun visitFormalTypeParameter(name: String) {
        methodTypeParameters.add(name)
        isGeneric = true
    }

    override fun visitParameterType(): SignatureVisitor =
        JvmTypeSignatureCapture(classTypeParameters, methodTypeParameters) { paramTypes.add(it) }

    override fun visitReturnType(): SignatureVisitor =
        JvmTypeSignatureCapture(classTypeParameters, methodTypeParameters) { returnType = it }

    fun result(): JvmParsedMethodTypes {
        // Type-parameter or parameterized params/return make the method count as generic.
        val precise =
            paramTypes.none { it != null && (it.kind == TypeHintKind.TYPE_PARAMETER || !it.args.isNullOrEmpty()) } &&
            (returnType == null || (returnType!!.kind != TypeHintKind.TYPE_PARAMETER && returnType!!.args.isNullOrEmpty()))
        return JvmParsedMethodTypes(paramTypes.toList(), returnType, isGeneric = isGeneric || !precise)
    }
}
