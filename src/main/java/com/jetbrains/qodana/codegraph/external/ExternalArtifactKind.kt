/*
 * Ten artifact kinds: seven for JDK, jar, Gradle and Maven sources, followed by three for .NET
 * DLLs and the SDK.
 */
package com.jetbrains.qodana.codegraph.external

enum class ExternalArtifactKind {
    JDK_CT_SYM,
    JDK_JMOD,
    CLASSPATH_JAR,
    GRADLE_TOOLING_JAR,
    MAVEN_RESOLVER_JAR,
    MAVEN_LOCAL_JAR,
    GRADLE_LOCK_JAR,
    MSBUILD_REF_DLL,
    NUGET_DLL,
    DOTNET_SDK_REF,
}
