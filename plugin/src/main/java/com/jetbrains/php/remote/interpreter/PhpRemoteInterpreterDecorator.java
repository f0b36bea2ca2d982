package com.jetbrains.php.remote.interpreter;

import com.jetbrains.php.config.interpreters.PhpInterpreterDecorator;

/**
 * Presentation of remote interpreters; holds no state, so one instance serves all.
 */
public final class PhpRemoteInterpreterDecorator implements PhpInterpreterDecorator {
  public static final PhpRemoteInterpreterDecorator INSTANCE = new PhpRemoteInterpreterDecorator();

  private PhpRemoteInterpreterDecorator() {
  }
}
