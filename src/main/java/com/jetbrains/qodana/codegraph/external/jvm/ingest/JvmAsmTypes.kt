/*
 * Maps raw JVM class-file data and ASM types onto the codegraph's own model: access-flag bitmasks
 * become visibility and type-kind values, ASM `Type` objects become `TypeHint`s, and
 * slash-separated internal names become `java:`-prefixed qualified names. `readClassAccessFlags`
 * works straight on class-file bytes, without ASM, using `readU2` for big-endian two-byte reads.
 */
package com.jetbrains.qodana.codegraph.external.jvm.ingest

import com.jetbrains.qodana.codegraph.external.ExternalSymbolVisibility
import com.jetbrains.qodana.codegraph.external.PrimitiveKind
import com.jetbrains.qodana.codegraph.external.TypeHint
import com.jetbrains.qodana.codegraph.external.TypeKind
import org.objectweb.asm.Opcodes

/**
 * The flags are tested in order, and the first match wins; a member with no public, protected or
 * private bit maps to INTERNAL.
 */
fun parseJvmVisibility(access: Int): ExternalSymbolVisibility {
  return when {
    access and Opcodes.ACC_PUBLIC != 0 -> ExternalSymbolVisibility.PUBLIC
    access and Opcodes.ACC_PROTECTED != 0 -> ExternalSymbolVisibility.PROTECTED
    access and Opcodes.ACC_PRIVATE != 0 -> ExternalSymbolVisibility.PRIVATE
    else -> ExternalSymbolVisibility.INTERNAL
  }
}

fun parseJvmTypeKind(access: Int): TypeKind {
  return when {
    // The interface bit is tested before the enum bit, so a class with both flags is reported as
    // an INTERFACE.
    access and Opcodes.ACC_INTERFACE != 0 -> TypeKind.INTERFACE
    access and Opcodes.ACC_ENUM != 0 -> TypeKind.ENUM
    else -> TypeKind.CLASS
  }
}

fun asmTypeToTypeHint(type: org.objectweb.asm.Type): TypeHint {
  return when (type.sort) {
    org.objectweb.asm.Type.BOOLEAN -> TypeHint(primitive = PrimitiveKind.BOOLEAN)
    org.objectweb.asm.Type.CHAR -> TypeHint(primitive = PrimitiveKind.CHAR)
    // All four integral sorts collapse into one NUMBER_INT kind, and both floating sorts collapse
    // into NUMBER_FLOAT.
    org.objectweb.asm.Type.BYTE, org.objectweb.asm.Type.SHORT,
    org.objectweb.asm.Type.INT, org.objectweb.asm.Type.LONG -> TypeHint(primitive = PrimitiveKind.NUMBER_INT)
    org.objectweb.asm.Type.FLOAT, org.objectweb.asm.Type.DOUBLE -> TypeHint(primitive = PrimitiveKind.NUMBER_FLOAT)
    org.objectweb.asm.Type.ARRAY -> {
      val elementHint = asmTypeToTypeHint(type.elementType)
      // Adds one rank per dimension to the element hint; for `int[][]` the element is INT and
      // `dimensions` is 2, giving `arrayRanks` [1, 1].
      elementHint.copy(arrayRanks = elementHint.arrayRanks + List(type.dimensions) { 1 })
    }
    org.objectweb.asm.Type.OBJECT -> TypeHint(fqn = jvmTypeFqn(type.internalName))
    else -> TypeHint()
  }
}

// Reads the class access flags by skipping over the constant pool; returns -1 for malformed input.
fun readClassAccessFlags(bytes: ByteArray): Int {
  if (bytes.size < 10) return -1
  val magic = readU2(bytes, 0)
  if (magic != 0xCAFE || readU2(bytes, 2) != 0xBABE) return -1
  // Offset 8 is just past the four-byte magic and the two version fields.
  var pos = 8
  val cpCount = readU2(bytes, pos); pos += 2
  var i = 1
  // Constant-pool indices start at 1, so the loop runs `cpCount - 1` slots.
  while (i < cpCount) {
    if (pos >= bytes.size) return -1
    val tag = bytes[pos].toInt() and 0xFF
    when (tag) {
      // The two bytes after the tag give the payload length; with a length of 5, `pos` advances by
      // 8.
      1 -> { if (pos + 2 >= bytes.size) return -1; val len = readU2(bytes, pos + 1); pos += 3 + len }
      7, 8, 16, 19, 20 -> pos += 3
      3, 4, 9, 10, 11, 12, 17, 18 -> pos += 5
      // These entries occupy two pool slots, so `i` is bumped once here and again below.
      5, 6 -> { pos += 9; i++ }
      15 -> pos += 4
      else -> return -1
    }
    i++
  }
  // Two bytes must remain for the access-flags word that directly follows the pool.
  if (pos + 1 >= bytes.size) return -1
  return readU2(bytes, pos)
}

private fun readU2(bytes: ByteArray, offset: Int): Int {
  return ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)
}

fun jvmTypeFqn(internalName: String): String {
  val normalized = internalName.replace('/', '.')
  val packageName = normalized.substringBeforeLast('.', "")
  // For `java/util/Map$Entry` this gives package `java.util`, type `Map.Entry`, and the result
  // `java:java.util:Map.Entry`; a name with no slash yields an empty package, as in `java::Foo`.
  val typeName = normalized.substringAfterLast('.', normalized).replace('$', '.')
  return "java:$packageName:$typeName"
}
