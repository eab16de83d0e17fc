/*
 * Checks JVM rules of the external symbol model: how MutableUniverse merges types, methods and
 * fields, how JvmPropertySynthesizer pairs accessors into properties, and how descriptors and
 * generic signatures become TypeHints. Each test builds inputs with the local helpers, feeds them
 * to the universe or synthesizer, and reads the outcome back from its maps.
 */
package com.jetbrains.qodana.codegraph.external

import com.jetbrains.qodana.codegraph.external.common.ArtifactKey
import com.jetbrains.qodana.codegraph.external.common.MutableUniverse
import com.jetbrains.qodana.codegraph.external.jvm.ingest.JvmPropertySynthesizer
import com.jetbrains.qodana.codegraph.external.jvm.ingest.parseJvmClassSignature
import com.jetbrains.qodana.codegraph.external.jvm.ingest.parseJvmMethodTypes
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JvmRulesTest {
    /**
     * One artifact key for the class; the first test registers the raw type under it and expects
     * the merged generic id to replace it in typeIdsByArtifactKey.
     */
    private val key = ArtifactKey(ExternalLangFamily.JVM, Path.of("/x.jar"))
    private val public = ExternalSymbolVisibility.PUBLIC

    /**
     * The simple name is the text after the fqn's last colon, so java:java.util:Map gives Map;
     * moduleOrAssembly stays empty.
     */
    private fun type(id: Long, fqn: String, arity: Int, visibility: ExternalSymbolVisibility = public, kind: TypeKind = TypeKind.CLASS, family: ExternalLangFamily = ExternalLangFamily.JVM) =
        ExternalTypeCore(id, family, fqn, fqn.substringAfterLast(':'), arity, "", visibility, kind)

    /**
     * Returns a core and a type signature with one shared id; both parameter counts equal the
     * number of hints given, so no parameter is optional.
     */
    private fun method(id: Long, owner: Long, name: String, returns: TypeHint?, vararg params: TypeHint, visibility: ExternalSymbolVisibility = public, static: Boolean = false) =
        ExternalMethodCore(id, owner, name, static, visibility, params.size, params.size, false, false) to
            ExternalMethodTypeSig(id, MethodTypeSig(params.size, params.size, false, null, params.toList(), returns, false))

    @Test
    fun `raw and generic JVM types with one fqn merge under the generic id`() {
        val universe = MutableUniverse()
        val rawId = universe.upsertType(type(1, "java:java.util:Map", 0), key)
        // Type 5 gets the raw Map as parent and method 9 is owned by it, giving the merge below
        // references to move.
        universe.addParent(5, rawId)
        universe.addMethod(method(9, rawId, "size", null).first, method(9, rawId, "size", null).second)

        // The arity-2 upsert with the same fqn returns the generic id 2, and the checks after it
        // show every reference to raw id 1 moved: the type map, the parents of 5, the owner of
        // method 9 and the artifact index.
        assertEquals(2L, universe.upsertType(type(2, "java:java.util:Map", 2)))
        assertEquals(setOf(2L), universe.typesById.keys)
        assertEquals(setOf(2L), universe.parentTypeIdsByTypeId.getValue(5))
        assertEquals(2L, universe.methodsById.getValue(9).first.ownerTypeId)
        assertEquals(setOf(2L), universe.typeIdsByArtifactKey.getValue(key))
        // A later raw use links to the generic type; another arity stays apart, and so does .NET.
        assertEquals(2L, universe.upsertType(type(3, "java:java.util:Map", 0)))
        assertEquals(4L, universe.upsertType(type(4, "java:java.util:Map", 1)))
        assertEquals(6L, universe.upsertType(type(6, "dotnet:System:Map", 0, family = ExternalLangFamily.DOTNET)))
        assertEquals(7L, universe.upsertType(type(7, "dotnet:System:Map", 1, family = ExternalLangFamily.DOTNET)))
    }

    @Test
    fun `merging widens visibility, refines kind and fills missing parameter names`() {
        val universe = MutableUniverse()
        // The four upserts of id 1 trace the merge: visibilities PRIVATE, PROTECTED, INTERNAL,
        // PRIVATE end at PROTECTED, so INTERNAL does not override it; kinds UNKNOWN, CLASS, ENUM,
        // INTERFACE end at ENUM, so the later INTERFACE does not replace it.
        universe.upsertType(type(1, "java:a:A", 0, ExternalSymbolVisibility.PRIVATE, TypeKind.UNKNOWN))
        universe.upsertType(type(1, "java:a:A", 0, ExternalSymbolVisibility.PROTECTED, TypeKind.CLASS))
        universe.upsertType(type(1, "java:a:A", 0, ExternalSymbolVisibility.INTERNAL, TypeKind.ENUM))
        universe.upsertType(type(1, "java:a:A", 0, ExternalSymbolVisibility.PRIVATE, TypeKind.INTERFACE))
        assertEquals(ExternalSymbolVisibility.PROTECTED to TypeKind.ENUM, universe.typesById.getValue(1).let { it.visibility to it.kind })

        val int = TypeHint(primitive = PrimitiveKind.NUMBER_INT)
        val (core, sig) = method(9, 1, "f", null, int, int, int, visibility = ExternalSymbolVisibility.INTERNAL)
        // Names a, empty and null merge with x and b: a is kept over x, the empty slot takes b,
        // and the third slot, absent from the shorter list, stays null.
        universe.addMethod(core, sig.copy(paramNames = listOf("a", "", null)))
        universe.addMethod(core.copy(visibility = public), sig.copy(paramNames = listOf("x", "b")))
        val (merged, mergedSig) = universe.methodsById.getValue(9)
        assertEquals(public, merged.visibility)
        assertEquals(listOf("a", "b", null), mergedSig.paramNames)

        // The second field widens PRIVATE to PROTECTED and fills the null type with int.
        universe.addField(ExternalFieldCore(8, 1, "f", false, ExternalSymbolVisibility.PRIVATE), ExternalFieldTypeSig(8, null))
        universe.addField(ExternalFieldCore(8, 1, "f", false, ExternalSymbolVisibility.PROTECTED), ExternalFieldTypeSig(8, int))
        assertEquals(ExternalSymbolVisibility.PROTECTED to int, universe.fieldsById.getValue(8).let { it.first.visibility to it.second.type })
    }

    @Test
    fun `accessor pairs become properties by name, staticness and value type`() {
        val universe = MutableUniverse()
        // Names in the last argument keep their capital: getFoo is expected to give Foo, while
        // getCount gives count.
        val synthesizer = JvmPropertySynthesizer("java:a:A", 1, key, universe, setOf("Foo"))
        val int = TypeHint(primitive = PrimitiveKind.NUMBER_INT)
        // Equal to the int hint, so setCount's value type matches getCount's and they pair into
        // one property.
        val long = int.copy()
        val bool = TypeHint(primitive = PrimitiveKind.BOOLEAN)
        val string = TypeHint(fqn = "java:java.lang:String")
        // Expected: getCount with setCount form count; getSize and setSize differ in type and stay
        // two properties; isActive keeps its full name; getURL gives URL; isName, setFluent,
        // getIndexed and get form none; static getCount forms its own count.
        listOf(
            method(1, 1, "getCount", int, visibility = ExternalSymbolVisibility.PROTECTED),
            method(2, 1, "setCount", null, long),
            method(3, 1, "getSize", int),
            method(4, 1, "setSize", null, string),
            method(5, 1, "isActive", bool),
            method(6, 1, "isName", string),
            method(7, 1, "getURL", string),
            method(8, 1, "getFoo", string),
            method(9, 1, "setFluent", string, string),
            method(10, 1, "getIndexed", string, int),
            method(11, 1, "getCount", int, static = true),
            method(12, 1, "get", int),
        ).forEach { (core, sig) -> synthesizer.collect(core, sig) }
        synthesizer.flush()

        val byName = universe.propertiesById.values.groupBy({ it.first.name }, { it.first })
        assertEquals(setOf("count", "size", "isActive", "URL", "Foo"), byName.keys)
        assertEquals(2, byName.getValue("size").size)
        assertEquals(listOf(false, true), byName.getValue("count").map { it.isStatic }.sorted())
        val count = byName.getValue("count").single { !it.isStatic }
        // The PROTECTED getter joins a public setter, so the property takes the wider visibility.
        assertEquals(public, count.visibility)
        assertEquals(ExternalPropertyAccessors(count.id, 1, 2), universe.propertyAccessorsByPropertyId[count.id])
    }

    @Test
    fun `generic signatures give structural type hints, else the erased types`() {
        // The arguments are the descriptor, the generic signature and the type parameters in
        // scope; Map<K,T>.Entry becomes Map.Entry, the T array a T hint with index 0 and rank 1,
        // and List<*> an empty argument hint.
        val entry = parseJvmMethodTypes(
            "(Ljava/util/Map\$Entry;[Ljava/lang/Object;Ljava/util/List;)Ljava/lang/Object;",
            "<T:Ljava/lang/Object;>(Ljava/util/Map<TK;TT;>.Entry<TK;TT;>;[TT;Ljava/util/List<*>;)TT;",
            listOf("K", "T"),
        )
        val (mapEntry, array, list) = entry.paramTypes
        assertEquals("java:java.util:Map.Entry", mapEntry!!.fqn)
        assertEquals(TypeHint(genericParamName = "T", genericParamIndex = 0, arrayRanks = listOf(1)), array)
        assertEquals(listOf(TypeHint()), list!!.args)
        assertTrue(entry.isGeneric)

        // The descriptor has two parameters but the signature one, so erased types are used: int,
        // a non-primitive String, a void return as null, and not generic.
        val mismatched = parseJvmMethodTypes("(ILjava/lang/String;)V", "(TT;)V", listOf("T"))
        assertEquals(listOf(PrimitiveKind.NUMBER_INT, null), mismatched.paramTypes.map { it!!.primitive })
        assertNull(mismatched.returnType)
        assertFalse(mismatched.isGeneric)
        assertFalse(parseJvmMethodTypes("(I)V", null, emptyList()).isGeneric)

        val parsed = parseJvmClassSignature("<E:Ljava/lang/Object;>Ljava/util/AbstractList<TE;>;Ljava/util/RandomAccess;", "java/util/AbstractList", arrayOf("java/util/RandomAccess"))
        assertEquals(listOf("E"), parsed.typeParameters)
        assertEquals(listOf("E"), parsed.superType!!.args.map { it.genericParamName })
        assertEquals("java:java.util:RandomAccess", parsed.interfaceTypes.single().fqn)
        // A signature cut off after its type parameters falls back to the superclass name passed
        // beside it.
        val corrupt = parseJvmClassSignature("<E:garbage", "java/lang/Object", null)
        assertEquals("java:java.lang:Object", corrupt.superType!!.fqn)
    }
}
