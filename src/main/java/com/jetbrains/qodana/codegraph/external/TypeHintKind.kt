/*
 * Says which TypeHint field identifies the referenced type.
 */
package com.jetbrains.qodana.codegraph.external

enum class TypeHintKind { UNKNOWN, NAMED, PRIMITIVE, TYPE_PARAMETER }
