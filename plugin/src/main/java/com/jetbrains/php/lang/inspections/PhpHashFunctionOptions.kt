package com.jetbrains.php.lang.inspections

/**
 * Hash functions that take an options array (seed, secret), by name, to the index of that
 * parameter: hash(algo, data, binary, options) and its kin put it fourth.
 */
internal val HASH_FUNCTIONS_WITH_OPTIONS_TO_PARAM_INDEX: Map<String, Int> = mapOf(
  "hash" to 3,
  "hash_file" to 3,
  "hash_init" to 3,
)
