package com.jetbrains.php.config;

/** Told when the project's PHP interpreter is changed in its settings. */
public interface PhpProjectWorkspaceConfigurationListener {
  void interpreterChanged();
}
