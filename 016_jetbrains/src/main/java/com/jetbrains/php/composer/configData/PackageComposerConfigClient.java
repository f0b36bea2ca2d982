/*
 * Reads the version that composer.json requires for one package name, and lets subclasses adjust
 * IDE settings from it. parse scans the JSON object values it is given for that package key. The
 * values come from the sections named by getPath. consume acts only on a non-empty version: it
 * resolves the interpreter from Composer's execution settings and calls updateSettings, which does
 * nothing unless a subclass overrides it. updatePackagesSettings runs the same update for every
 * registered extension of this class. findFromComposerVendor turns a relative path into a path
 * under the project's vendor directory.
 */
package com.jetbrains.php.composer.configData;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.actions.log.ComposerLogService;
import com.jetbrains.php.composer.lib.ComposerLibraryService;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base client for composer config clients that are related to packages required in composer.json
 */
public abstract class PackageComposerConfigClient implements ComposerConfigClient<String> {
  private final @NotNull String myFrameworkPackage;
  private final @NotNull String myRelativePath;

  protected PackageComposerConfigClient(@NotNull String frameworkPackage, @NotNull String relativePath) {
    myFrameworkPackage = frameworkPackage;
    myRelativePath = relativePath;
  }

  @Override
  public String parse(@NotNull Project project, @NotNull Map<String, JsonElement> data, @NotNull VirtualFile configFile) {
    // Returns the first primitive found under the package key, in the map's iteration order.
    // Values that are not objects, and package entries that are not primitives, are skipped. Null
    // means no scanned object lists the package.
    for (JsonElement jsonElement : data.values()) {
      if (jsonElement != null && jsonElement.isJsonObject()) {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        JsonElement frameworkPackage = jsonObject.get(myFrameworkPackage);
        if (frameworkPackage != null && frameworkPackage.isJsonPrimitive()) {
          return frameworkPackage.getAsString();
        }
      }
    }
    return null;
  }

  @Override
  public void consume(@Nullable String version, @NotNull Project project) {
    // A null or empty version means the package was not found, so settings are left as they are.
    if (StringUtil.isEmpty(version)) return;

    // The interpreter id comes from the project's Composer execution settings, and the interpreter
    // found for it is handed to updateSettings, whose parameter is nullable.
    String interpreterId = ComposerDataService.getInstance(project).getComposerExecution().getInterpreterId();
    PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);

    updateSettings(project, interpreter);
  }

  @Nullable
  protected String findFromComposerVendor(@NotNull Project project) {
    return findFromComposerVendor(project, myRelativePath);
  }

  @Nullable
  protected String findFromComposerVendor(@NotNull Project project, @NotNull String relativePath) {
    // Separators become '/' and one leading '/' is dropped, so "\bin\phpunit" becomes
    // "bin/phpunit". In unit-test mode this relative path is returned without resolving the vendor
    // directory.
    relativePath = StringUtil.trimStart(PathUtil.toSystemIndependentName(relativePath), "/");
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return relativePath;
    }

    ComposerLibraryService libraryService = ComposerLibraryService.getInstance(project);
    VirtualFile vendorDir = libraryService.refreshVendorDir(true, null);
    // Returns null when no vendor directory is resolved; otherwise joins with '/', e.g.
    // "/p/vendor" and "bin/phpunit" give "/p/vendor/bin/phpunit".
    return vendorDir != null ? vendorDir.getPath() + "/" + relativePath : null;
  }

  protected void notify(@NotNull Project project, @NotNull String displayName, @Nullable ComposerLogMessageBuilder.Settings settings) {
    String title = PhpBundle.message("framework.composer.packages.were.changed.0.test.config.title");
    String message = PhpBundle.message("framework.composer.packages.were.changed.0.test.config.popup", displayName);

    // The title and the message are joined with ". " into a single log entry.
    ComposerLogService.getInstance(project).report(title + ". " + message, settings, true, null, false);
  }

  @Override
  public @NotNull List<String> getPath() {
    // The package is looked up in both the runtime and the development dependency sections.
    return List.of("require", "require-dev");
  }

  @SuppressWarnings("unused")
  public void updateSettings(@NotNull Project project, @Nullable PhpInterpreter interpreter) {
  }

  public static void updatePackagesSettings(@NotNull Project project) {
    // A disposed project is skipped before any project service is requested.
    if (project.isDisposed()) {
      return;
    }
    String interpreterId = ComposerDataService.getInstance(project).getComposerExecution().getInterpreterId();
    PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);

    // Only extensions that subclass this class are updated, and they all receive the same
    // interpreter.
    for (ComposerConfigClient<?> client : ComposerConfigClient.EP_NAME.getExtensions()) {
      if (client instanceof PackageComposerConfigClient clientBase) {
        clientBase.updateSettings(project, interpreter);
      }
    }
  }

  @Nullable
  public ComposerLogMessageBuilder.Settings getSettings() {
    return null;
  }

  public String getFrameworkPackage() {
    return myFrameworkPackage;
  }
}
