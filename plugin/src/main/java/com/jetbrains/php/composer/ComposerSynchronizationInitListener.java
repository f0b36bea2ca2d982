/*
 * Listener type with one no-argument callback for synchronization initialization.
 */
package com.jetbrains.php.composer;

import java.util.EventListener;

public interface ComposerSynchronizationInitListener extends EventListener {

  void syncInitialized();
}
