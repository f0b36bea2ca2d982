/*
 * Callback interface with one notification method for interpreter updates.
 */
package com.jetbrains.php.config.interpreters;

public interface PhpInterpretersStateListener {
  void onInterpretersUpdate();
}
