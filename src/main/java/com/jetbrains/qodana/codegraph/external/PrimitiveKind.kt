/*
 * Lists five primitive categories: numbers split into integer and float, and STRING counts among
 * them.
 */
package com.jetbrains.qodana.codegraph.external

enum class PrimitiveKind { BOOLEAN, STRING, CHAR, NUMBER_INT, NUMBER_FLOAT }
