package com.jetbrains.php.debug.common.debugConsole;

import com.intellij.xdebugger.XDebugSession;

import org.jetbrains.annotations.NotNull;

/**
 * One input line of the debugger console, prepared for evaluation: it may rewrite the text, tell an error result from
 * a value, and refresh the session once the evaluation succeeded.
 */
public interface PhpDebugConsoleCommand {
  @NotNull String prepareCommandText(@NotNull String text);

  boolean isError(@NotNull String value);

  void updateSession(@NotNull XDebugSession session);
}
