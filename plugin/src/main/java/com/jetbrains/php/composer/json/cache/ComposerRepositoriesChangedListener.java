package com.jetbrains.php.composer.json.cache;

import java.util.List;

/**
 * Told when the repositories section of composer.json has changed (RepositoriesComposerConfig.TOPIC).
 */
public interface ComposerRepositoriesChangedListener {
  void repositoriesChanged(List<String> repositories);
}
