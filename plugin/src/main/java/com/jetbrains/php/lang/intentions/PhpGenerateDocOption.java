package com.jetbrains.php.lang.intentions;

/**
 * Which properties get a PHPDoc comment when doc comments are added for fields.
 */
public enum PhpGenerateDocOption {
  /** No doc comments. */
  NONE,
  /** A doc comment for every property. */
  ALWAYS,
  /** A doc comment only for properties that declare no type. */
  WITHOUT_DECLARED_TYPE
}
