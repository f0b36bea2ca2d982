package com.jetbrains.php.composer;

import java.util.EventListener;

/**
 * Notified when the configured config path changes.
 */
public interface ComposerConfigListener extends EventListener {
  void configPathChanged();
}
