package com.jetbrains.php.debug.connection;

import com.intellij.openapi.Disposable;

/**
 * Holds the debugger connections of one debug session; the session works with the current one.
 */
public interface PhpDebugConnectionsManager<C extends PhpDebugConnection> extends Disposable {
  C getCurrentConnection();
}
