/*
 * Reads the "autoload" and "autoload-dev" sections of a composer.json into namespace roots and
 * syncs them to the IDE module that contains that file. parse walks each section's psr-4 and psr-0
 * maps into a PhpPsrStructure and marks roots from sections whose key ends in "-dev" as test
 * roots. updateSetting resolves those roots against the config file's directory, compares them
 * with the module's current source folders and adds them only when the two differ.
 * isDefaultSettings reports whether the module, or every module when none is found, still has no
 * source roots.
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
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerSettingSyncConfigClient;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.lang.PhpLangUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPsrComposerConfig implements ComposerSettingSyncConfigClient<PhpPsrComposerConfig.PhpPsrStructure> {
  /**
   * Returned by getPath; of these keys, parse treats only the one ending in "-dev" as test
   * sources.
   */
  private static final List<String> TAGS = ContainerUtil.newArrayList("autoload", "autoload-dev");
  private static final String PSR0 = "psr-0";
  private static final String PSR4 = "psr-4";

  @Override
  @Nullable
  public PhpPsrStructure parse(@NotNull Map<String, JsonElement> elements) {
    // Returning null rather than an empty structure makes updateSetting return false without
    // touching any roots.
    if (elements.isEmpty()) {
      return null;
    }

    PhpPsrStructure structure = new PhpPsrStructure();
    for (Map.Entry<String, JsonElement> entry : elements.entrySet()) {
      JsonElement element = entry.getValue();

      if (element == null || !element.isJsonObject()) {
        continue;
      }

      JsonObject object = element.getAsJsonObject();
      String name = entry.getKey();
      // For example, "autoload-dev" gives isTest true and "autoload" gives false.
      boolean isTest = StringUtil.isNotEmpty(name) && StringUtil.endsWith(name, "-dev");

      parsePsrRoot(structure, isTest, object.get(PSR4), true);
      // psr-0 roots get an empty prefix because under psr-0 the namespace is already part of the
      // directory layout below the root.
      parsePsrRoot(structure, isTest, object.get(PSR0), false);
    }

    return structure;
  }

  /**
   * Adds one root for each path under a psr map, where a value may be a single string or an array
   * of strings. Other value kinds and non-primitive array entries are skipped. For example,
   * {"App\\": ["src", "lib"]} under psr-4 adds src and lib, both with prefix "App\\".
   */
  private static void parsePsrRoot(@NotNull PhpPsrStructure structure, boolean isTest, JsonElement psr, boolean withPrefix) {
    if (psr == null || !psr.isJsonObject()) {
      return;
    }

    for (Map.Entry<String, JsonElement> entry : psr.getAsJsonObject().entrySet()) {
      JsonElement value = entry.getValue();
      if (value == null) {
        continue;
      }
      String packagePrefix = withPrefix ? entry.getKey() : "";
      if (value.isJsonPrimitive()) {
        structure.addPsrRoot(value.getAsJsonPrimitive().getAsString(), packagePrefix, isTest);
      }
      else if (value.isJsonArray()) {
        for (JsonElement element : value.getAsJsonArray()) {
          if (element.isJsonPrimitive()) {
            structure.addPsrRoot(element.getAsJsonPrimitive().getAsString(), packagePrefix, isTest);
          }
        }
      }
    }
  }

  @Override
  public boolean updateSetting(@NotNull Project project, @Nullable PhpPsrStructure psrStructure) {
    ComposerDataService service = ComposerDataService.getInstance(project);
    Module module = getModule(project, service.getConfigPath());
    if (module == null) {
      return false;
    }

    if (psrStructure == null) {
      return false;
    }

    Map<String, PhpSourceRootTemplate> roots = psrStructure.getPsrRoots(service.getConfigPath());
    if (roots.isEmpty()) {
      return false;
    }

    // Writing only on a difference means a repeated sync with an unchanged composer.json returns
    // false and leaves the module as it is.
    if (!equals(module, roots)) {
      PhpPsrNamespaceRootDetector.addSourceRoots(module, roots.values());
      return true;
    }

    return false;
  }

  @NotNull
  @Override
  public String getSettingTitle() {
    @Nls String s = PhpBundle.message(PlatformUtils.isPhpStorm()
                                      ? "actions.detect.namespace.roots.from.composer.title"
                                      : "actions.detect.namespace.roots.from.composer.idea.title");
    return s;
  }

  @NotNull
  @Override
  public ComposerLogMessageBuilder.Settings showSettings() {
    return ComposerLogMessageBuilder.Settings.DIRECTORIES;
  }

  @Override
  public boolean isDefaultSettings(@NotNull Project project, @Nullable String composerJsonPath) {
    Module composerModule = getModule(project, composerJsonPath);
    if (composerModule != null) {
      // Any existing source or test root in the composer module counts as user configuration.
      if (ModuleRootManager.getInstance(composerModule).getSourceRoots(true).length != 0) {
        return false;
      }
    }
    else {
      // Reached when the path is empty, the file is not found, or it lies outside every module.
      for (Module module : ModuleManager.getInstance(project).getModules()) {
        if (ModuleRootManager.getInstance(module).getSourceRoots(true).length != 0) {
          return false;
        }
      }
    }

    return true;
  }

  @Nullable
  private static Module getModule(@NotNull Project project, @Nullable String composerJsonPath) {
    if (StringUtil.isNotEmpty(composerJsonPath)) {
      VirtualFile configFile = LocalFileSystem.getInstance().findFileByPath(composerJsonPath);
      if (configFile != null) {
        return ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(configFile);
      }
    }
    return null;
  }

  /**
   * Every source folder of the module must match a detected URL with a namespace-equal prefix, and
   * the count then requires the module to have at least as many folders as detected roots. For
   * example, detected {a, b} against a module holding only a gives count 1 < 2, so false. The test
   * flag is not compared.
   */
  public boolean equals(@NotNull Module module, @NotNull Map<String, PhpSourceRootTemplate> detectedRoots) {
    int count = 0;
    for (ContentEntry entry : ModuleRootManager.getInstance(module).getContentEntries()) {
      for (SourceFolder folder : entry.getSourceFolders()) {
        if (!detectedRoots.containsKey(folder.getUrl())) {
          return false;
        }
        count++;
        PhpSourceRootTemplate root = detectedRoots.get(folder.getUrl());
        if (!PhpLangUtil.equalsNamespaceNames(folder.getPackagePrefix(), root.getPrefix())) {
          return false;
        }
      }
    }

    return count >= detectedRoots.size();
  }

  @NotNull
  @Override
  public List<String> getPath() {
    return TAGS;
  }

  public static class PhpPsrStructure {
    /**
     * Paths are kept as written in composer.json, in the order added, and may be relative or
     * repeated.
     */
    private final List<PhpSourceRootTemplate> myPsrRoots = ContainerUtil.newSmartList();

    @NotNull
    public Map<String, PhpSourceRootTemplate> getPsrRoots(@NotNull String configPath) {
      if (myPsrRoots.isEmpty()) {
        return Collections.emptyMap();
      }

      Map<String, PhpSourceRootTemplate> roots = ContainerUtil.newHashMap();
      String rootDir = PathUtil.toSystemIndependentName(PathUtil.getParentPath(configPath));

      for (PhpSourceRootTemplate psrRoot : myPsrRoots) {
        String sourcePath = psrRoot.getSourcePath();
        String absolute =
          FileUtil.isAbsolutePlatformIndependent(sourcePath) ? sourcePath : rootDir + "/" + sourcePath;
        String url = VfsUtilCore.pathToUrl(absolute);

        // for the same directory a non-test root replaces a test one
        if (!roots.containsKey(url) || (!psrRoot.isTest() && roots.get(url).isTest())) {
          // psr-0 roots are stored through psr4 as well, with their empty prefix.
          roots.put(url, PhpSourceRootTemplate.psr4(absolute, psrRoot.getPrefix(), psrRoot.isTest()));
        }
      }

      return roots;
    }

    public void addPsrRoot(@NotNull String root, @NotNull String prefix, boolean isTest) {
      // Trimming the trailing slash makes "src/" and "src" map to the same URL key in getPsrRoots.
      String path = StringUtil.trimEnd(FileUtil.toSystemIndependentName(root), "/");
      myPsrRoots.add(PhpSourceRootTemplate.psr4(path, prefix, isTest));
    }
  }
}
