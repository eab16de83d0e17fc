/*
 * Turns JVM generic Signature attribute strings into TypeHint structures for classes, fields and
 * methods, using ASM's SignatureReader. Each entry point falls back to types taken from the erased
 * descriptor or from the raw super and interface names when the signature is absent, blank, throws
 * while parsing or, for methods, disagrees with the descriptor. Class and method parsing run an
 * outer visitor that records formal type parameter names. They hand each superclass, interface,
 * parameter or return type to a JvmTypeSignatureCapture, which reports its hint through a
 * callback.
 */
package com.jetbrains.qodana.codegraph.external.jvm.ingest

import com.jetbrains.qodana.codegraph.external.TypeHint
import com.jetbrains.qodana.codegraph.external.TypeHintKind
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.signature.SignatureReader
import org.objectweb.asm.signature.SignatureVisitor

/** Parses JVM Signature attributes into structural [TypeHint]s. See JVMS §4.7.9. */
internal fun parseJvmClassTypeParameters(signature: String?): List<String> {
    // Null or blank input gives an empty list without building a reader.
    if (signature.isNullOrBlank()) return emptyList()
    val names = mutableListOf<String>()
    // Parse exceptions are swallowed, so a malformed signature returns whatever names were
    // recorded before the failure.
    runCatching {
        SignatureReader(signature).accept(object : SignatureVisitor(Opcodes.ASM9) {
            override fun visitFormalTypeParameter(name: String) {
                names.add(name)
            }
        })
    }
    return names
}

internal fun parseJvmClassSignature(
    signature: String?,
    superInternalName: String?,
    interfaceInternalNames: Array<String>?,
): JvmParsedClassSignature {
    // Fallbacks are built before parsing so that every failure path below can reuse them.
    val fallbackSuper = superInternalName?.let { TypeHint(jvmTypeFqn(it), kind = TypeHintKind.NAMED) }
    val fallbackIfaces = interfaceInternalNames?.map { TypeHint(jvmTypeFqn(it), kind = TypeHintKind.NAMED) } ?: emptyList()
    if (signature.isNullOrBlank()) {
        return JvmParsedClassSignature(emptyList(), fallbackSuper, fallbackIfaces)
    }
    val typeParams = mutableListOf<String>()
    // visitSuperclass and visitInterface each return a separate capture instance, so their
    // results are collected through these outer references.
    var superType: TypeHint? = null
    val ifaces = mutableListOf<TypeHint>()
    val parsed = runCatching {
        SignatureReader(signature).accept(object : SignatureVisitor(Opcodes.ASM9) {
            override fun visitFormalTypeParameter(name: String) {
                typeParams.add(name)
            }

            // Class signatures declare no method type parameters, so each nested capture gets an
            // empty method list. It gets the class list that was filled by the formal parameters
            // visited earlier.
            override fun visitSuperclass(): SignatureVisitor =
                JvmTypeSignatureCapture(typeParams, emptyList()) { superType = it }

            override fun visitInterface(): SignatureVisitor =
                JvmTypeSignatureCapture(typeParams, emptyList()) { hint -> if (hint != null) ifaces.add(hint) }
        })
    }.isSuccess
    // On success the interface list is replaced as a whole, not merged per position: if two
    // interfaces are declared and only one yields a non-null hint, just that one is kept.
    return if (parsed) {
        // Parsed super/interface types win; missing ones fall back to the descriptor-derived types.
        JvmParsedClassSignature(
            typeParameters = typeParams.toList(),
            superType = superType ?: fallbackSuper,
            interfaceTypes = if (ifaces.isNotEmpty()) ifaces.toList() else fallbackIfaces,
        )
    } else {
        // Type parameters recorded before the exception are still reported alongside the fallback
        // super and interface types.
        JvmParsedClassSignature(typeParams.toList(), fallbackSuper, fallbackIfaces)
    }
}

/**
 * Fields have no type parameters of their own, so only the class list is passed and the method
 * list stays empty.
 */
internal fun parseJvmFieldTypeHint(descriptor: String, signature: String?, classTypeParameters: List<String>): TypeHint? {
    // Prefer the generic Signature; a missing, blank or unparseable one falls back to the descriptor type.
    if (signature.isNullOrBlank()) return asmTypeToTypeHint(Type.getType(descriptor))
    return parseJvmTypeSignature(signature, classTypeParameters, emptyList())
        ?: asmTypeToTypeHint(Type.getType(descriptor))
}

internal fun parseJvmMethodTypes(descriptor: String, signature: String?, classTypeParameters: List<String>): JvmParsedMethodTypes {
    val descType = Type.getMethodType(descriptor)
    val fallbackParams = descType.argumentTypes.map { asmTypeToTypeHint(it) }
    // A void return such as in "(I)V" gives a null return hint, not a hint for void.
    val fallbackReturn = if (descType.returnType.sort == Type.VOID) null else asmTypeToTypeHint(descType.returnType)
    if (signature.isNullOrBlank()) {
        return JvmParsedMethodTypes(fallbackParams, fallbackReturn, isGeneric = false)
    }
    // Trust the generic signature only when it parses AND its parameter count matches the
    // erasure; an erasure mismatch or corrupt signature falls back to the erased types.
    val parsed = runCatching {
        val capture = JvmMethodSignatureCapture(classTypeParameters)
        SignatureReader(signature).accept(capture)
        capture.result()
    }.getOrNull()
    // Example: descriptor "(Ljava/util/List;)V" with signature
    // "(Ljava/util/List<Ljava/lang/String;>;)V" yields one parsed and one erased parameter, so the
    // parsed result is used.
    if (parsed != null && parsed.paramTypes.size == fallbackParams.size) return parsed
    // The '<' test is textual: "<T:Ljava/lang/Object;>(TT;)V" counts as generic, while "(TT;)V",
    // which uses only a class type variable, does not.
    return JvmParsedMethodTypes(fallbackParams, fallbackReturn, isGeneric = signature.contains('<'))
}

private fun parseJvmTypeSignature(signature: String, classTypeParameters: List<String>, methodTypeParameters: List<String>): TypeHint? {
    val capture = JvmTypeSignatureCapture(classTypeParameters, methodTypeParameters)
    return runCatching {
        // acceptType reads a single type signature rather than a class or method signature. A null
        // captured result or any exception makes this return null.
        SignatureReader(signature).acceptType(capture)
        capture.result
    }.getOrNull()
}
