/*
 * Provides two shared Jackson mappers with Kotlin support; both ignore unknown JSON properties
 * when reading.
 */
package com.jetbrains.qodana.codegraph.external.common

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

object JsonSupport {
  /**
   * General-purpose mapper; property and map-entry order follow Jackson defaults.
   */
  val mapper: ObjectMapper = JsonMapper.builder()
    .addModule(
      KotlinModule.Builder()
        .build()
    )
    .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    .build()

  /**
   * Sorts properties alphabetically and map entries by key, so output does not depend on field
   * declaration or map insertion order.
   */
  val deterministicMapper: ObjectMapper = JsonMapper.builder()
    .addModule(
      KotlinModule.Builder()
        .build()
    )
    .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    .enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
    .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
    .build()
}
