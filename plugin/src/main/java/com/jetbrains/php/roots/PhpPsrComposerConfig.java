/*
 * Turns the autoload and autoload-dev sections of composer.json files into module source roots.
 * parse collects PSR-4 and PSR-0 directories per config into a PhpPsrStructure and records it in a
 * shared map keyed by config file. updateSetting merges the given config's roots with those of
 * every other recorded config, resolves them to URLs, and replaces the module's source roots when
 * they differ from what the module already has. Roots from a config count in updateSetting only
 * after parse has run for it.
 */
package com.jetbrains.php.roots;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.intellij.util.PlatformUtils;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerSettingSyncConfigClient;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.testFramework.PhpTestFrameworkComposerConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPsrComposerConfig implements ComposerSettingSyncConfigClient<PhpPsrComposerConfig.PhpPsrStructure> {
  /**
   * Returned by getPath as the composer.json sections to read; parse treats a section name ending
   * in -dev as test roots.
   */
  private static final List<String> TAGS = List.of("autoload", "autoload-dev");
  private static final String PSR0 = "psr-0";
  private static final String PSR4 = "psr-4";

  /**
   * Holds the latest structure for each parsed config; the shown code only adds or replaces
   * entries, so configs parsed earlier keep contributing to every later updateSetting.
   */
  private Map<VirtualFile, PhpPsrStructure> myPsrStructures = new ConcurrentHashMap<>();

  @Override
  public boolean isAccept(@NotNull Project project, @NotNull VirtualFile virtualFile) {
    return true;
  }

  @Override
  public PhpPsrStructure parse(@NotNull Project project, @NotNull Map<String, JsonElement> elements, @NotNull VirtualFile config) {
    // Null means nothing to apply, and updateSetting returns false for it. The structure is
    // recorded before it is filled, so other threads may briefly see it with fewer roots.
    if (elements.isEmpty()) return null;

    PhpPsrStructure structure = new PhpPsrStructure(config);
    myPsrStructures.put(config, structure);

    for (var entrySet : elements.entrySet()) {
      JsonElement element = entrySet.getValue();
      if (element == null || !element.isJsonObject()) continue;

      JsonObject object = element.getAsJsonObject();
      String name = entrySet.getKey();
      // Example: "autoload-dev" gives isTest true, "autoload" gives false.
      boolean isTest = StringUtil.isNotEmpty(name) && StringUtil.endsWith(name, "-dev");

      // PSR-4 roots keep their namespace key as the package prefix; PSR-0 roots get an empty
      // prefix.
      parsePsrRoot(structure, isTest, object.get(PSR4), true);
      parsePsrRoot(structure, isTest, object.get(PSR0), false);
    }
    // Every registered test framework extension adds its test roots with an empty prefix, whatever
    // the autoload sections held.
    PhpTestFrameworkComposerConfig.getTestExtensions().forEach(framework -> addTestRoots(structure, framework.getTestRoots(project)));
    return structure;
  }

  /**
   * A mapping value may be a string or an array of strings; other values are skipped. For
   * {"App\\": ["src", "lib"]} with withPrefix true, two roots are added, both with prefix App\.
   */
  private static void parsePsrRoot(@NotNull PhpPsrStructure structure, boolean isTest, JsonElement psr, boolean withPrefix) {
    if (psr == null || !psr.isJsonObject()) return;

    for (var psrElement : psr.getAsJsonObject().entrySet()) {
      JsonElement element = psrElement.getValue();
      if (element == null) continue;

      String packagePrefix = withPrefix ? psrElement.getKey() : "";
      if (element.isJsonPrimitive()) {
        structure.addPsrRoot(element.getAsJsonPrimitive().getAsString(), packagePrefix, isTest);
      }
      else if (element.isJsonArray()) {
        for (JsonElement jsonElement : element.getAsJsonArray()) {
          if (jsonElement.isJsonPrimitive()) {
            structure.addPsrRoot(jsonElement.getAsJsonPrimitive().getAsString(), packagePrefix, isTest);
          }
        }
      }
    }
  }

  private static void addTestRoots(@NotNull PhpPsrStructure structure, @NotNull Collection<String> roots) {
    for (String root : roots) {
      if (StringUtil.isEmpty(root)) continue;

      structure.addPsrRoot(root, "", true);
    }
  }

  @Override
  public boolean updateSetting(@NotNull Project project, @Nullable PhpPsrStructure psrStructure) {
    if (psrStructure == null) return false;

    final String configPath = psrStructure.getConfig().getPath();
    // A config outside every module yields false, so no roots are changed.
    Module module = getModule(project, psrStructure.getConfig().getPath());
    if (module == null) return false;
    // This config's roots go in first; putAll from other configs then overwrites any shared URL,
    // so on a clash another config's template wins. Which one wins among several is decided by the
    // concurrent map's iteration order.
    Map<String, PhpSourceRootTemplate> roots = new HashMap<>(psrStructure.getPsrRoots(configPath));

    for (var entry : myPsrStructures.entrySet()) {
      if (psrStructure.getConfig().equals(entry.getKey())) continue;

      roots.putAll(entry.getValue().getPsrRoots(entry.getValue().getConfig().getPath()));
    }

    // An empty merged map never clears the module. Otherwise the module's roots are replaced only
    // when they differ, and true reports that a change was made.
    if (!roots.isEmpty() && !equals(module, roots)) {
      PhpPsrNamespaceRootDetector.clearSourceRoots(module);
      PhpPsrNamespaceRootDetector.addSourceRoots(module, roots.values());
      return true;
    }

    return false;
  }

  @Override
  public @NotNull String getSettingTitle() {
    return PhpBundle.message(PlatformUtils.isPhpStorm() ? "actions.detect.namespace.roots.from.composer.title" : "actions.detect.namespace.roots.from.composer.idea.title");
  }

  @Override
  public @NotNull ComposerLogMessageBuilder.Settings showSettings() {
    return ComposerLogMessageBuilder.Settings.DIRECTORIES;
  }

  @Override
  public boolean isDefaultSettings(@NotNull Project project, @Nullable String composerJsonPath) {
    // If the config belongs to a module, the result depends on that module alone;
    // getSourceRoots(true) also counts test roots. Without such a module, the result is true only
    // when no module in the project has any source root.
    Module composerModule = getModule(project, composerJsonPath);
    if (composerModule != null) {
      return ModuleRootManager.getInstance(composerModule).getSourceRoots(true).length == 0;
    }
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      if (ModuleRootManager.getInstance(module).getSourceRoots(true).length != 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns null for an empty path, for a path the local file system cannot find, or for a file in
   * no module.
   */
  public static @Nullable Module getModule(@NotNull Project project, @Nullable String composerJsonPath) {
    if (StringUtil.isNotEmpty(composerJsonPath)) {
      VirtualFile configFile = LocalFileSystem.getInstance().findFileByPath(composerJsonPath);
      if (configFile != null) {
        return ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(configFile);
      }
    }
    return null;
  }

  /**
   * Check existed source roots in {@code module} and detected roots.
   * {@code detectedRoots} may contain more roots than the module has.
   */
  public boolean equals(@NotNull Module module, @NotNull Map<String, PhpSourceRootTemplate> detectedRoots) {
    // True only if every source folder of the module appears in detectedRoots with an equal
    // namespace prefix and the matched count reaches the map size. Example: the module has src
    // with prefix App\ and the detected map holds src and tests. The count then stays at 1 against
    // a size of 2, so the result is false and updateSetting rewrites the roots.
    int exists = 0;
    for (ContentEntry contentEntry : ModuleRootManager.getInstance(module).getContentEntries()) {
      for (SourceFolder sourceFolder : contentEntry.getSourceFolders()) {
        // If detected roots has this source folder
        if (!detectedRoots.containsKey(sourceFolder.getUrl())) {
          return false;
        }

        // Increment and check a prefix
        exists++;

        PhpSourceRootTemplate template = detectedRoots.get(sourceFolder.getUrl());
        if (!PhpLangUtil.equalsNamespaceNames(sourceFolder.getPackagePrefix(), template.getPrefix())) {
          return false;
        }
      }
    }
    return exists >= detectedRoots.size();
  }

  @Override
  public @NotNull List<String> getPath() {
    return TAGS;
  }

  public static class PhpPsrStructure {
    private final List<PhpSourceRootTemplate> myPsrRoots;
    private final @NotNull VirtualFile myConfig;

    public PhpPsrStructure(@NotNull VirtualFile config) {
      myPsrRoots = new SmartList<>();
      myConfig = config;
    }

    /**
     * Relative paths are resolved against the config's directory, while absolute paths are kept.
     * Example: with /p/composer.json, "src" becomes /p/src and is keyed by its file URL. For
     * duplicate URLs the first entry stays, unless a later non-test entry replaces a test one. A
     * directory listed in both autoload and autoload-dev therefore ends up non-test.
     */
    public @NotNull Map<String/* url */, PhpSourceRootTemplate> getPsrRoots(@NotNull String configPath) {
      if (myPsrRoots.isEmpty()) return Collections.emptyMap();

      Map<String, PhpSourceRootTemplate> roots = new HashMap<>();
      String rootDir = PathUtil.toSystemIndependentName(PathUtil.getParentPath(configPath));
      for (PhpSourceRootTemplate root : myPsrRoots) {
        String path = root.getSourcePath();
        String absoluteSourceRoot = FileUtil.isAbsolutePlatformIndependent(path) ? path : rootDir + "/" + path;
        String url = VfsUtilCore.pathToUrl(absoluteSourceRoot);

        if (!roots.containsKey(url) || (!root.isTest() && roots.get(url).isTest())) {
          roots.put(url, PhpSourceRootTemplate.psr4(absoluteSourceRoot, root.getPrefix(), root.isTest()));
        }
      }

      return roots;
    }

    public void addPsrRoot(@NotNull String root, @NotNull String prefix, boolean isTest) {
      // Separators are normalized and a trailing slash is dropped, so "lib/" and "lib" later
      // resolve to the same URL key.
      root = StringUtil.trimEnd(FileUtil.toSystemIndependentName(root), "/");
      myPsrRoots.add(PhpSourceRootTemplate.psr4(root, prefix, isTest));
    }

    public @NotNull VirtualFile getConfig() {
      return myConfig;
    }

    @Override
    public String toString() {
      // Lists paths and their test flag; prefixes are not shown.
      return "PhpPsrStructure{" +
             "myPsrRoots=" + StringUtil.join(myPsrRoots, s -> s.getSourcePath() + " " + (s.isTest() ? "(test)" : "(not test)"), ", ") +
             '}';
    }
  }
}
