/*
 * Enclosing-scope categories used as the completion "scope" feature value.
 */
package com.jetbrains.php.completion.ml

enum class PhpElementScope {
  FILE,
  NAMESPACE,
  CLASS,
  STATIC_METHOD,
  METHOD,
  FUNCTION,
  CODE_FRAGMENT,
  OTHER
}
