/*
 * Tests Gradle JVM discovery in four steps. First, GRADLE_TOOLING runs through a gradlew wrapper
 * that forwards to a stub. Second, it falls back once build.gradle is gone. Third, heuristic
 * discovery reads gradle.lockfile entries from a Gradle user home set through the gradle.user.home
 * system property. Fourth, an empty home is reported by its path.
 */
package com.jetbrains.qodana.codegraph.external

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GradleJobTest {
    @TempDir
    lateinit var root: Path

    @Test
    fun `gradle tooling and lockfile discovery find the project's jars`() {
        javaJar(root, root.resolve("libs/widget.jar"), widgetSources)
        Files.copy(root.resolve("libs/widget.jar"), Files.createDirectories(root.resolve("build/libs")).resolve("app.jar"))
        root.write("build.gradle", "dependencies { implementation files('libs/widget.jar', 'build/libs/app.jar') }\n")
        // The wrapper script execs the gradle stub from stubs and forwards all its arguments.
        root.write("gradlew", "#!/bin/sh\nexec '${stubs.resolve("gradle")}' \"\$@\"\n")

        val tooling = extract(root, testConfig(ExternalSourceStrategy.GRADLE_TOOLING))
        val jar = tooling.snapshot.artifactsById.values.single()
        assertEquals("gradle-tooling" to ExternalArtifactKind.GRADLE_TOOLING_JAR, tooling.jvmStrategy to jar.kind)
        // build.gradle lists two jars, one of them a byte copy under build/libs, yet a single
        // artifact is expected, with one main/compileClasspath chain.
        assertEquals(listOf(listOf("REPOSITORY:${root.fileName}", "PROJECT:${root.fileName}", "SOURCE_SET:main", "CONFIGURATION:compileClasspath")), tooling.snapshot.scopeChain(jar))
        assertEquals("auto-gradle", extract(root, testConfig()).jvmStrategy)

        // Without build.gradle, the tooling run ends with exit code 1, which is reported, and
        // discovery falls back.
        Files.delete(root.resolve("build.gradle"))
        val failed = extract(root, testConfig(ExternalSourceStrategy.GRADLE_TOOLING))
        assertEquals("gradle-tooling-fallback", failed.jvmStrategy)
        assertTrue("gradle.tooling: exit=1" in failed.missingSources)

        val home = root.resolve("gradle-home")
        Files.copy(root.resolve("libs/widget.jar"), Files.createDirectories(home.resolve("caches/modules-2/files-2.1/demo/widget/1.0/abc")).resolve("widget-1.0.jar"))
        // Only demo:widget:1.0 is a dependency line. The comment and "empty=" yield nothing, so
        // one GRADLE_LOCK_JAR is expected.
        root.write("gradle.lockfile", "# locked\ndemo:widget:1.0=compileClasspath\nempty=\n")
        // Discovery reads the Gradle home from this property. It is cleared in finally, so later
        // tests do not inherit it.
        System.setProperty("gradle.user.home", home.toString())
        try {
            val locked = extract(root, testConfig(ExternalSourceStrategy.HEURISTIC))
            assertEquals(ExternalArtifactKind.GRADLE_LOCK_JAR, locked.snapshot.artifactsById.values.single().kind)
            assertEquals(tooling.typeCount, locked.typeCount)
            System.setProperty("gradle.user.home", root.resolve("none").toString())
            val noCache = extract(root, testConfig(ExternalSourceStrategy.HEURISTIC))
            // A home without a module cache is reported with the full caches/modules-2/files-2.1
            // path.
            assertTrue("gradle: ${root.resolve("none/caches/modules-2/files-2.1")} not found" in noCache.missingSources)
        } finally {
            System.clearProperty("gradle.user.home")
        }
    }
}
