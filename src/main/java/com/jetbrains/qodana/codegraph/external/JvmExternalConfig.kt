/*
 * Settings for external JVM inputs; with all defaults, JDK settings are null, both classpath lists
 * are empty and both flags are on.
 */
package com.jetbrains.qodana.codegraph.external

import java.nio.file.Path

data class JvmExternalConfig(
  val jdkHome: Path? = null,
  val javaVersion: String? = null,
  val classpathJars: List<Path> = emptyList(),
  val classpathFiles: List<Path> = emptyList(),
  val includeJdkApis: Boolean = true,
  val enableAccessorPropertySynthesis: Boolean = true,
)
