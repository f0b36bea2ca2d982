package com.jetbrains.php.testFramework;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The version last detected for each test framework configuration of a project, so that the
 * version is not asked of the framework on every run. Kept with the project's settings (php-test-framework.xml).
 */
public final class PhpTestFrameworkVersionCache {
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
    return project.getService(Stored.class).myVersions;
  }

  /** The versions as the project stores them: per tool, the version of each of its configurations by id. */
  @State(name = "PhpTestFrameworkVersionCache", storages = @Storage("php-test-framework.xml"))
  public static final class Stored implements PersistentStateComponent<Element> {
    private final Map<String, String> myVersions = new ConcurrentHashMap<>();

    @Override
    public Element getState() {
      Element tools = new Element("tools_cache");
      Map<String, Element> byTool = new HashMap<>();
      myVersions.forEach((key, version) -> {
        String[] parts = key.split("\n", 2);
        byTool.computeIfAbsent(parts[0], name -> {
          Element versions = new Element("versions");
          tools.addContent(new Element("tool").setAttribute("tool_name", name).addContent(new Element("cache").addContent(versions)));
          return versions;
        }).addContent(new Element("info").setAttribute("id", parts[1]).setAttribute("version", version));
      });
      return new Element("state").addContent(tools);
    }

    @Override
    public void loadState(@NotNull Element state) {
      myVersions.clear();
      for (Object tool : state.getChild("tools_cache").getChildren("tool")) {
        for (Object info : ((Element)tool).getChild("cache").getChild("versions").getChildren("info")) {
          myVersions.put(((Element)tool).getAttributeValue("tool_name") + "\n" + ((Element)info).getAttributeValue("id"),
                         ((Element)info).getAttributeValue("version"));
        }
      }
    }
  }
}
