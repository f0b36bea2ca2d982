package com.jetbrains.php.composer.json.cache;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.composer.addDependency.ComposerPackagesUtil;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.util.List;

/**
 * The names of the packages Packagist lists, loaded once and kept for the session, so that the
 * package name completion does not ask Packagist on every use. reload drops the list and loads it
 * again in the background, when a project opens, is trusted or changes its repositories.
 */
public final class ComposerPackagesCache {
  private static final Logger LOG = Logger.getInstance(ComposerPackagesCache.class);
  private static volatile List<String> ourPackagistNames;

  private ComposerPackagesCache() {
  }

  /**
   * The cached list, or the list loaded now when there is none; must not run on the UI thread.
   */
  public static @NotNull List<String> fetchOrCachePackagistList() throws IOException {
    List<String> names = ourPackagistNames;
    if (names == null) {
      names = List.copyOf(ComposerPackagesUtil.getPackagistPackageNames());
      ourPackagistNames = names;
    }
    return names;
  }

  public static void reload(@NotNull Project project) {
    ourPackagistNames = null;
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        fetchOrCachePackagistList();
      }
      catch (IOException e) {
        // the list is loaded again on its next use
        LOG.info("Packagist package names not loaded: " + e.getMessage());
      }
    });
  }
}
