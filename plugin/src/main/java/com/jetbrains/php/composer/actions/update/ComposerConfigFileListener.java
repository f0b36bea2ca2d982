package com.jetbrains.php.composer.actions.update;

/**
 * Callbacks sent by the tracker on config setup, composer.json edits and lock changes.
 */
public interface ComposerConfigFileListener {
  void composerConfigInitialized();
  void composerJsonChanged();
  void composerLockChanged(boolean mayBeInDumbMode);
}
