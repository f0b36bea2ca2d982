package com.jetbrains.php.completion;

/**
 * The kind of PHP element a completion item stands for, worked out from the index the item comes
 * from; items of different kinds are told apart by it when they are compared and sorted.
 */
public enum PhpLookupElementType {
  CLASS,
  CLASS_CONSTANT,
  CONSTANT,
  FIELD,
  FUNCTION,
  METHOD,
  NAMESPACE,
  PARAMETER,
  USE,
  VARIABLE,
  /**
   * Anything else, such as a keyword.
   */
  PHP_OTHER
}
