/*
 * Declared kinds of types, with UNKNOWN when none applies.
 */
package com.jetbrains.qodana.codegraph.external

enum class TypeKind { CLASS, INTERFACE, ENUM, OBJECT, STRUCT, RECORD, UNKNOWN }
