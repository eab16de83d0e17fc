package com.jetbrains.qodana.codegraph.external

/**
 * Language family tag of external types.
 */
enum class ExternalLangFamily {
  /** JVM-hosted languages. */
  JVM,
  /** .NET-hosted languages. */
  DOTNET,
}
