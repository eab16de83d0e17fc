/*
 * Links a property id to its getter and setter method ids, each null unless given.
 */
package com.jetbrains.qodana.codegraph.external

data class ExternalPropertyAccessors(
  val propertyId: Long,
  val getterMethodId: Long? = null,
  val setterMethodId: Long? = null,
)
