package com.jetbrains.php.testFramework;

/** Told when a test framework's settings change. */
public interface PhpTestFrameworkStateListener {
  void onSettingsUpdate();
}
