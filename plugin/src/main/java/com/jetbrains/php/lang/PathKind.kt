/*
 * Classifies a path as absolute, relative or a mix of both.
 */
package com.jetbrains.php.lang

enum class PathKind {
  ABSOLUTE,
  RELATIVE,
  MIXED
}
