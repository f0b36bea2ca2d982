package com.jetbrains.php.testFramework;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The version last detected for each test framework configuration of a project, so that the
 * version is not asked of the framework on every run. Kept for the session only.
 */
public final class PhpTestFrameworkVersionCache {
  private static final Key<Map<String, String>> VERSIONS = Key.create("php.test.framework.versions");

  private PhpTestFrameworkVersionCache() {
  }

  public static @Nullable String getCache(@NotNull Project project, @NotNull PhpTestFrameworkConfiguration configuration) {
    return getCache(project, configuration.getFrameworkType().getID(), configuration);
  }

  public static @Nullable String getCache(@NotNull Project project, @NotNull String frameworkId,
                                          @NotNull PhpTestFrameworkConfiguration configuration) {
    return versions(project).get(key(frameworkId, configuration));
  }

  /** The cached version, parsed; null when none is cached or it does not parse. Versions are kept per project, so an
   * application-level configuration (no project) has none. */
  public static @Nullable com.intellij.openapi.util.Version getCachedVersion(@Nullable Project project,
                                                                            @NotNull PhpTestFrameworkConfiguration configuration) {
    return project == null ? null : com.intellij.openapi.util.Version.parseVersion(getCache(project, configuration));
  }

  /** A null or empty version forgets the cached one. */
  public static void setCache(@NotNull Project project, @NotNull PhpTestFrameworkConfiguration configuration, @Nullable String version) {
    String key = key(configuration.getFrameworkType().getID(), configuration);
    if (version == null || version.isEmpty()) {
      versions(project).remove(key);
    }
    else {
      versions(project).put(key, version);
    }
  }

  /** Forgets the versions of every configuration of the framework. */
  public static void clearCache(@NotNull Project project, @NotNull PhpTestFrameworkType frameworkType) {
    String prefix = frameworkType.getID() + "\n";
    versions(project).keySet().removeIf(key -> key.startsWith(prefix));
  }

  private static String key(@NotNull String frameworkId, @NotNull PhpTestFrameworkConfiguration configuration) {
    return frameworkId + "\n" + configuration.getId();
  }

  private static @NotNull Map<String, String> versions(@NotNull Project project) {
    synchronized (VERSIONS) {
      Map<String, String> versions = project.getUserData(VERSIONS);
      if (versions == null) {
        versions = new ConcurrentHashMap<>();
        project.putUserData(VERSIONS, versions);
      }
      return versions;
    }
  }
}
