package com.jetbrains.php.config.interpreters;

/**
 * Decorator of interpreters that run on this machine; it adds nothing to the plain interpreter.
 */
public final class PhpLocalInterpreterDecorator implements PhpInterpreterDecorator {
  public static final PhpLocalInterpreterDecorator INSTANCE = new PhpLocalInterpreterDecorator();

  private PhpLocalInterpreterDecorator() {
  }
}
