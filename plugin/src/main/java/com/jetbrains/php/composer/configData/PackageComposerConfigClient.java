/*
 * Finds whether a Composer config requires one framework package and passes its settings to the
 * subclass. parse scans the given sections for a key equal to the package name and returns that
 * key's version string; hasPackage runs parse once for each section named by getPath in a parsed
 * config root. consume and the static updatePackagesSettings look up the interpreter chosen for
 * Composer execution and then call updateSettings, which is empty here and left for subclasses to
 * fill in. The optional relative path places the package's executable under a vendor directory.
 */
package com.jetbrains.php.composer.configData;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.actions.log.ComposerLogService;
import com.jetbrains.php.composer.lib.ComposerLibraryServiceFactory;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PackageComposerConfigClient implements ComposerConfigClient<String> {
  private final String myFrameworkPackage;
  /**
   * Null when the single-argument constructor is used, in which case getExecutablePath and the
   * two-argument findFromComposerVendor throw IllegalStateException.
   */
  @Nullable
  private final String myRelativePath;

  @ApiStatus.Internal
  protected PackageComposerConfigClient(@NotNull String frameworkPackage) {
    myFrameworkPackage = frameworkPackage;
    myRelativePath = null;
  }

  protected PackageComposerConfigClient(@NotNull String frameworkPackage,
                                        @NotNull String relativePath) {
    myFrameworkPackage = frameworkPackage;
    myRelativePath = relativePath;
  }

  @Override
  public String parse(@NotNull Project project,
                      @NotNull final Map<String, JsonElement> elements,
                      @NotNull VirtualFile config) {
    // The first section, in map iteration order, that holds the package as a JSON primitive wins.
    // For example, {"require": {"vendor/pkg": "^2.0"}} gives "^2.0". Sections that are not objects
    // are skipped, and an object or array value under the package key is ignored.
    for (JsonElement element : elements.values()) {
      if (element == null || !element.isJsonObject()) {
        continue;
      }

      JsonObject object = element.getAsJsonObject();
      JsonElement require = object.get(myFrameworkPackage);

      if (require != null && require.isJsonPrimitive()) {
        return require.getAsString();
      }
    }

    return null;
  }

  public boolean hasPackage(@NotNull Project project,
                            @NotNull JsonElement composerRoot,
                            @NotNull VirtualFile config) {
    JsonObject rootObject = composerRoot.isJsonObject() ? composerRoot.getAsJsonObject() : null;
    if (rootObject == null) {
      return false;
    }

    for (String path : getPath()) {
      JsonElement pathElement = rootObject.get(path);
      // Each section is wrapped in a single-entry map so parse sees only that section. Any
      // non-null result, even an empty string, counts as the package being present.
      if (pathElement != null && parse(project, Map.of(path, pathElement), config) != null) {
        return true;
      }
    }

    return false;
  }

  @Override
  public void consume(String version, @NotNull Project project) {
    // A null or empty version means the package is not required, so no settings are updated.
    if (StringUtil.isEmpty(version)) {
      return;
    }

    String interpreterId = ComposerDataService.getInstance(project).getComposerExecution().getInterpreterId();
    PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);

    // A null config asks for an update that is not tied to one config file. The version itself is
    // not passed on.
    updateSettings(project, interpreter, null);
  }

  /**
   * As consume(version, project), for the packages of the given composer config file.
   */
  public void consume(@Nullable String version, @NotNull Project project, @NotNull VirtualFile config) {
    if (StringUtil.isEmpty(version)) {
      return;
    }

    String interpreterId = ComposerDataService.getInstance(project).getComposerExecution().getInterpreterId();
    PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);

    updateSettings(project, interpreter, config);
  }

  @Nullable
  protected String getRelativePath(@Nullable Project project) {
    return myRelativePath;
  }

  @NotNull
  public String getExecutablePath(@Nullable Project project, @NotNull String vendorPath) {
    String relativePath = getRelativePath(project);
    if (relativePath == null) {
      throw new IllegalStateException("Client " + getClass().getName() +
                                      " has no relative path configured; getExecutablePath is unsupported");
    }
    // Backslashes become slashes and one leading slash is dropped before joining. For example,
    // vendorPath "/p/vendor" with relativePath "\bin\tool" becomes "/bin/tool", then "bin/tool",
    // giving "/p/vendor/bin/tool".
    return vendorPath + "/" + StringUtil.trimStart(PathUtil.toSystemIndependentName(relativePath), "/");
  }

  @Nullable
  protected String findFromComposerVendor(@NotNull Project project,
                                          @Nullable VirtualFile composerConfig) {
    String relativePath = getRelativePath(project);
    if (relativePath == null) {
      throw new IllegalStateException("Client " + getClass().getName() +
                                      " has no relative path configured; findFromComposerVendor is unsupported");
    }
    return findFromComposerVendor(project, relativePath, composerConfig);
  }

  /** The path under the vendor folder of the project's Composer config, or null. */
  @Nullable
  protected String findFromComposerVendor(@NotNull Project project, @NotNull String relativePath) {
    return findFromComposerVendor(project, relativePath, null);
  }

  @Nullable
  protected String findFromComposerVendor(@NotNull Project project,
                                          @NotNull String relativePath,
                                          @Nullable VirtualFile composerConfig) {
    relativePath = StringUtil.trimStart(PathUtil.toSystemIndependentName(relativePath), "/");

    VirtualFile vendorDir = ComposerLibraryServiceFactory.getInstance(project, composerConfig)
      .refreshVendorDir(true, null);

    // The result is only joined, not checked for existence; it is null only when no vendor
    // directory is found.
    return vendorDir != null ? vendorDir.getPath() + "/" + relativePath : null;
  }

  protected void notify(@NotNull Project project,
                        @NotNull String displayName,
                        @Nullable ComposerLogMessageBuilder.Settings settings) {
    String title = PhpBundle.message("framework.composer.packages.were.changed.0.test.config.title");
    String message = PhpBundle.message("framework.composer.packages.were.changed.0.test.config.popup", displayName);

    // Title and message are sent as one log line; settings may be null, as getSettings returns by
    // default.
    ComposerLogService.getInstance(project).report(title + ". " + message, settings, true, null, false);
  }

  @Override
  @NotNull
  public List<String> getPath() {
    // These sections drive hasPackage, so overriding this changes which parts of a config count as
    // requiring the package.
    return List.of("require", "require-dev");
  }

  /**
   * Empty by default, so calls through consume or updatePackagesSettings have no effect unless a
   * subclass overrides this.
   */
  public void updateSettings(@NotNull Project project,
                             @Nullable PhpInterpreter interpreter,
                             @Nullable VirtualFile config) {
  }

  /** Updates the package settings for every Composer config of the project. */
  @RequiresBackgroundThread
  public static void updatePackagesSettings(@NotNull Project project) {
    // Each config triggers its own interpreter lookup and its own pass over every client.
    for (VirtualFile config : ComposerConfigManager.getInstance(project).getAllConfigs()) {
      updatePackagesSettings(project, config);
    }
  }

  @RequiresBackgroundThread
  public static void updatePackagesSettings(@NotNull Project project, @Nullable VirtualFile composerConfig) {
    // Enforces the annotation at runtime, so a call from another thread fails here.
    ThreadingAssertions.assertBackgroundThread();

    // A disposed project returns before any project service is requested.
    if (project.isDisposed()) return;

    String interpreterId = ComposerDataService.getInstance(project).getComposerExecution().getInterpreterId();
    PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);

    // Only extensions that extend this class get updateSettings; other config clients are skipped.
    for (ComposerConfigClient client : EP_NAME.getExtensions()) {
      if (client instanceof PackageComposerConfigClient packageComposerConfigClient) {
        packageComposerConfigClient.updateSettings(project, interpreter, composerConfig);
      }
    }
  }

  @Nullable
  public ComposerLogMessageBuilder.Settings getSettings() {
    // No log settings by default; notify accepts null.
    return null;
  }

  public String getFrameworkPackage() {
    return myFrameworkPackage;
  }
}
