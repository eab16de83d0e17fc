/*
 * Builds one ExternalSymbolsConfig from key=value arguments, runs
 * ExternalArtifactExtractor.extract on the project folder given as the first argument, and prints
 * counts, the chosen strategies with their discovery outcomes, missing sources and cache status.
 * The arguments are parsed once into key/value pairs. one() reads a single value and all() reads a
 * repeatable one as paths. When show= is set, every type whose dotted name starts with that prefix
 * is listed with its parents, source artifacts, methods, fields and properties, and each type hint
 * is printed through render.
 */
package com.jetbrains.qodana.codegraph.external.example

import com.jetbrains.qodana.codegraph.external.DotnetExternalConfig
import com.jetbrains.qodana.codegraph.external.ExternalArtifactExtractor
import com.jetbrains.qodana.codegraph.external.ExternalSourceStrategy
import com.jetbrains.qodana.codegraph.external.ExternalSymbolsConfig
import com.jetbrains.qodana.codegraph.external.JvmExternalConfig
import com.jetbrains.qodana.codegraph.external.TypeHint
import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * Example: `ExtractExample <projectFolder> [key=value ...]`. Runs one extraction and prints what it
 * found. Repeatable keys: jar, classpathFile, assets, packageRoot.
 */
fun main(args: Array<String>) {
    // With no project folder it prints the usage and exits with status 2, the same status used for
    // an unknown option or strategy.
    if (args.isEmpty()) {
        System.err.println("usage: <projectFolder> [strategy= enabled= cache= cacheDir= metadata= jar= classpathFile= jdk= jdkHome= dotnetRoot= assets= packageRoot= show=]")
        exitProcess(2)
    }
    // Each argument is split at its first '=', so "cacheDir=a=b" gives ("cacheDir", "a=b"). An
    // argument with no '=' becomes a key with an empty value, so a bare "jdk" gives ("jdk", "").
    val options = args.drop(1).map { it.substringBefore('=') to it.substringAfter('=', "") }
    // The last occurrence wins: "jdk=true jdk=false" yields "false".
    fun one(key: String): String? = options.lastOrNull { it.first == key }?.second
    // Values keep their command-line order, and an unset key gives an empty list.
    fun all(key: String): List<Path> = options.filter { it.first == key }.map { Path.of(it.second) }
    val known = setOf("strategy", "enabled", "cache", "cacheDir", "metadata", "jar", "classpathFile", "jdk", "jdkHome", "dotnetRoot", "assets", "packageRoot", "show")
    // Only the first unknown key is reported. The check runs before any value is used, so a
    // misspelt key never reaches the config.
    options.firstOrNull { it.first !in known }?.let { System.err.println("unknown option: ${it.first}"); exitProcess(2) }
    // fromString returning null ends the program with status 2, and leaving out strategy= means
    // AUTO.
    val strategy = one("strategy")?.let { name ->
        ExternalSourceStrategy.fromString(name) ?: run { System.err.println("unknown strategy: $name"); exitProcess(2) }
    } ?: ExternalSourceStrategy.AUTO

    // Boolean options use toBoolean, so only "true" in any letter case counts as true, and an
    // empty value such as a bare "enabled" is false. Unset booleans default to true. Paths are
    // passed exactly as typed.
    val config = ExternalSymbolsConfig(
        enabled = one("enabled")?.toBoolean() ?: true,
        sourceStrategy = strategy,
        jvm = JvmExternalConfig(
            jdkHome = one("jdkHome")?.let { Path.of(it) },
            classpathJars = all("jar"),
            classpathFiles = all("classpathFile"),
            includeJdkApis = one("jdk")?.toBoolean() ?: true,
        ),
        dotnet = DotnetExternalConfig(
            dotnetRoot = one("dotnetRoot")?.let { Path.of(it) },
            nugetAssetsFiles = all("assets"),
            packageRoots = all("packageRoot"),
        ),
        cacheEnabled = one("cache")?.toBoolean() ?: true,
        cacheDir = one("cacheDir")?.let { Path.of(it) },
        metadataPath = one("metadata")?.let { Path.of(it) },
    )
    val result = ExternalArtifactExtractor().extract(Path.of(args[0]), config)

    println("JVM:  types=${result.jvmTypeCount} methods=${result.jvmMethodCount} fields=${result.jvmFieldCount} properties=${result.jvmPropertyCount}")
    println(".NET: types=${result.dotnetTypeCount} methods=${result.dotnetMethodCount} fields=${result.dotnetFieldCount} properties=${result.dotnetPropertyCount}")
    println("JVM strategy:  ${result.jvmStrategy} (${result.jvmDiscoveryOutcome})")
    println(".NET strategy: ${result.dotnetStrategy} (${result.dotnetDiscoveryOutcome})")
    // An empty list prints "none" on its own indented line, so the output reads "missing:"
    // followed by "  none".
    println("missing: ${result.missingSources.ifEmpty { listOf("none") }.joinToString("\n  ", prefix = "\n  ")}")
    println("cache hit: ${result.cacheHit} key: ${result.cacheKey}")

    val snapshot = result.snapshot
    // Without show= the program ends after the summary.
    val show = one("show") ?: return
    // Indexes artifact paths by id, so each binding below needs one map lookup.
    val artifactPaths = snapshot.artifactsById.mapValues { it.value.path }
    // The display name is the fqn after its first ':', with the remaining ':' turned into '.' and
    // leading dots trimmed: "java:java.util:List" becomes "java.util.List". The prefix match and
    // the sort both use this name.
    val typesShown = snapshot.typesById.values
        .map { type -> type to type.fqn.substringAfter(':').replace(':', '.').trimStart('.') }
        .filter { (_, name) -> name.startsWith(show) }
        .sortedBy { it.second }
    for ((type, name) in typesShown) {
        // Parent ids with no known type are dropped, and parents print as raw fqns rather than
        // display names.
        val parents = snapshot.parentTypeIdsByTypeId[type.id].orEmpty().mapNotNull { snapshot.typesById[it]?.fqn }
        // Every type-artifact binding is scanned once for each shown type.
        val artifacts = snapshot.typeArtifactBindings.filter { it.typeId == type.id }.mapNotNull { artifactPaths[it.artifactId] }
        println("\n${type.visibility} ${type.kind} $name arity=${type.genericArity} parents=$parents from=$artifacts")
        // Methods are sorted only by name, so overloads keep the order they have in methodsById.
        for ((core, sig) in snapshot.methodsById.values.filter { it.first.ownerTypeId == type.id }.sortedBy { it.first.name }) {
            val typeSig = sig.typeSig
            // Each parameter takes the name at the same index, or "_" when paramNames is shorter.
            // A method with no type signature prints an empty parameter list.
            val params = typeSig?.paramTypes.orEmpty().mapIndexed { i, hint -> "${sig.paramNames.getOrNull(i) ?: "_"}: ${render(hint)}" }
            // required/total counts the parameters that must be passed out of those declared, for
            // example 1/2 for Add(int a, int b = 2).
            println("  method ${core.visibility} ${if (core.isStatic) "static " else ""}${core.name}(${params.joinToString()})" +
                ": ${render(typeSig?.returnType)} required=${core.requiredParams}/${core.totalParams}" +
                (if (core.hasVarargs) " varargs of ${render(typeSig?.varargElementType)}" else ""))
        }
        for ((core, sig) in snapshot.fieldsById.values.filter { it.first.ownerTypeId == type.id }.sortedBy { it.first.name }) {
            println("  field ${core.visibility} ${if (core.isStatic) "static " else ""}${core.name}: ${render(sig.type)}")
        }
        for ((core, sig) in snapshot.propertiesById.values.filter { it.first.ownerTypeId == type.id }.sortedBy { it.first.name }) {
            // A property with no accessor record, or with a missing getter or setter id, prints
            // null for that accessor.
            val accessors = snapshot.propertyAccessorsByPropertyId[core.id]
            val getter = accessors?.getterMethodId?.let { snapshot.methodsById[it]?.first?.name }
            val setter = accessors?.setterMethodId?.let { snapshot.methodsById[it]?.first?.name }
            println("  property ${core.visibility} ${core.name}: ${render(sig.type)} get=$getter set=$setter")
        }
    }
}

/**
 * A null hint renders as "void". The base is the primitive name, else the generic parameter name,
 * else the fqn, else "?". Generic arguments are rendered recursively inside angle brackets, and a
 * trailing "?" is added for nullable types.
 */
private fun render(hint: TypeHint?): String {
    if (hint == null) return "void"
    val base = hint.primitive?.name ?: hint.genericParamName ?: hint.fqn ?: "?"
    val args = if (hint.args.isEmpty()) "" else hint.args.joinToString(prefix = "<", postfix = ">") { render(it) }
    // Each array rank r prints r-1 commas inside one bracket pair, so ranks [1, 1] give "[][]" and
    // ranks [1, 2] give "[][,]".
    return base + args + (if (hint.isNullable) "?" else "") + hint.arrayRanks.joinToString("") { "[" + ",".repeat(it - 1) + "]" }
}
