/*
 * Turns the ASM generic signature of one type into a TypeHint, covering primitives, type
 * variables, arrays and named classes with their type arguments. For arrays and type arguments, a
 * child capture is created and it reports its finished hint through onCompleted. The parent then
 * raises that hint's array rank by one or appends it to args. A class type's hint is built only in
 * visitEnd, after ASM has delivered its type arguments. The caller reads result or receives it
 * from the callback.
 */
package com.jetbrains.qodana.codegraph.external.jvm.ingest

import com.jetbrains.qodana.codegraph.external.PrimitiveKind
import com.jetbrains.qodana.codegraph.external.TypeHint
import com.jetbrains.qodana.codegraph.external.TypeHintKind
import org.objectweb.asm.Opcodes
import org.objectweb.asm.signature.SignatureVisitor

/**
 * SignatureVisitor that captures a single type hint. Delegates array component
 * captures up via [onCompleted] so the outer visitor sees the finished hint.
 */
internal class JvmTypeSignatureCapture(
    private val classTypeParameters: List<String>,
    private val methodTypeParameters: List<String>,
    private val onCompleted: ((TypeHint?) -> Unit)? = null,
) : SignatureVisitor(Opcodes.ASM9) {

    /**
     * Stays null for void, for a null array component, and before any visit.
     */
    var result: TypeHint? = null
        private set
    private var classInternalName: String? = null
    private val args: MutableList<TypeHint> = mutableListOf()

    override fun visitBaseType(descriptor: Char) {
        result = when (descriptor) {
            'Z' -> TypeHint(primitive = PrimitiveKind.BOOLEAN)
            'C' -> TypeHint(primitive = PrimitiveKind.CHAR)
            'B', 'S', 'I', 'J' -> TypeHint(primitive = PrimitiveKind.NUMBER_INT)
            'F', 'D' -> TypeHint(primitive = PrimitiveKind.NUMBER_FLOAT)
            'V' -> null // void — no hint
            else -> TypeHint() // unrecognized — empty hint
        }
        // ASM sends no visitEnd for a base type, so the hint is reported here at once.
        onCompleted?.invoke(result)
    }

    override fun visitTypeVariable(name: String) {
        result = TypeHint(
            genericParamName = name,
            genericParamIndex = resolveTypeParameterIndex(name),
            kind = TypeHintKind.TYPE_PARAMETER,
        )
        // Type variables likewise get no visitEnd, so the hint is reported here.
        onCompleted?.invoke(result)
    }

    override fun visitArrayType(): SignatureVisitor = JvmTypeSignatureCapture(
        classTypeParameters = classTypeParameters,
        methodTypeParameters = methodTypeParameters,
    ) { component ->
        result = component?.let { it.copy(arrayRanks = it.arrayRanks + 1) }
        onCompleted?.invoke(result)
    }

    override fun visitClassType(name: String) {
        classInternalName = name
    }

    override fun visitInnerClassType(name: String) {
        val current = classInternalName ?: return
        // Nested classes join with '$', so Map then Entry gives Map$Entry; ignored before any
        // class name is seen. The outer class's type arguments are dropped, so only the inner
        // class's own arguments count.
        classInternalName = "$current\$$name"
        args.clear()
    }

    override fun visitTypeArgument() {
        args.add(TypeHint()) // unbounded wildcard — empty hint
    }

    /**
     * The wildcard char is not used, so "? extends Foo" and "? super Foo" both keep only the bound
     * type.
     */
    override fun visitTypeArgument(wildcard: Char): SignatureVisitor = JvmTypeSignatureCapture(
        classTypeParameters = classTypeParameters,
        methodTypeParameters = methodTypeParameters,
    ) { arg ->
        if (arg != null) {
            // Null arguments are skipped, which lowers genericArity below the number of arguments
            // visited.
            args.add(arg)
        }
    }

    override fun visitEnd() {
        val internalName = classInternalName
        // Base types, type variables and arrays have already set result, so only class types are
        // built here.
        if (result == null && internalName != null) {
            result = TypeHint(
                fqn = jvmTypeFqn(internalName),
                genericArity = args.size,
                args = args.toList(),
                kind = TypeHintKind.NAMED,
            )
        }
        onCompleted?.invoke(result)
    }

    /**
     * Method type parameters win over class ones of the same name. Each index counts within its
     * own list, so the two ranges overlap: with method <T> and class <K, V>, T gives 0 and V gives
     * 1.
     */
    private fun resolveTypeParameterIndex(name: String): Int? {
        val methodIndex = methodTypeParameters.indexOf(name)
        if (methodIndex >= 0) return methodIndex
        val classIndex = classTypeParameters.indexOf(name)
        if (classIndex >= 0) return classIndex
        return null
    }
}
