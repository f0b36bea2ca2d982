package com.jetbrains.php.composer.lib;

/**
 * Watcher of a project's Composer files; the library service starts it when a main config appears
 * and stops it when the config goes away or the service is disposed.
 */
public interface IComposerFileListener {
  void start();

  void stop();
}
