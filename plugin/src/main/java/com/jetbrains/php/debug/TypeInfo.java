package com.jetbrains.php.debug;

/**
 * The runtime type of a value a PHP debugger reports, as far as its presentation needs it.
 */
public interface TypeInfo {
  boolean isNull();

  boolean isString();

  boolean isBoolean();

  /**
   * Integers and floats alike.
   */
  boolean isNumber();

  /**
   * A float is also a number; debuggers that don't tell floats apart report none.
   */
  default boolean isFloat() {
    return false;
  }
}
