/*
 * Base for config clients that read one framework package's version constraint from a Composer
 * file and then let a subclass adjust its settings for the Composer interpreter. parse searches
 * the "require" and "require-dev" sections for the package key; consume calls updateSettings only
 * when a version was found. findFromComposerVendor and notify are helpers for subclasses, and
 * updatePackagesSettings reruns updateSettings for every package client.
 */
package com.jetbrains.php.composer.configData;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.actions.log.ComposerLogService;
import com.jetbrains.php.composer.lib.ComposerLibraryManager;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PackageComposerConfigClient implements ComposerConfigClient<String> {
  private final String myFrameworkPackage;
  private final String myRelativePath;

  protected PackageComposerConfigClient(@NotNull final String frameworkPackage, @NotNull final String relativePath) {
    myFrameworkPackage = frameworkPackage;
    myRelativePath = relativePath;
  }

  @Override
  public String parse(@NotNull final Map<String, JsonElement> elements) {
    // The map holds the sections named by getPath; the first section holding a primitive value for
    // the package wins. For example, if "require" maps "foo/bar" to "^2.0", the result is "^2.0".
    for (JsonElement element : elements.values()) {
      if (element != null && element.isJsonObject()) {
        final JsonObject object = element.getAsJsonObject();

        JsonElement require = object.get(myFrameworkPackage);
        if (require != null && require.isJsonPrimitive()) {
          return require.getAsString();
        }
      }
    }
    return null;
  }

  @Override
  public void consume(@Nullable String version, @NotNull Project project) {
    // A null or empty version means the package is absent; the version text itself is not passed
    // on, only its presence matters.
    if (StringUtil.isEmpty(version)) {
      return;
    }

    final String interpreterId = ComposerDataService.getInstance(project).getComposerExecutionData().interpreterId;
    final PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);

    // The interpreter may be null here, which updateSettings accepts.
    updateSettings(project, interpreter);
  }

  @Nullable
  protected String findFromComposerVendor(@NotNull Project project) {
    // Separators are made forward slashes and a leading slash removed, so "/bin/tool" becomes
    // "bin/tool" and the result is the vendor path plus "/bin/tool".
    final String path = StringUtil.trimStart(PathUtil.toSystemIndependentName(myRelativePath), "/");

    if (ApplicationManager.getApplication().isUnitTestMode()) {
      // In unit test mode the bare relative path is returned without a vendor lookup.
      return path;
    }

    final VirtualFile vendor = ComposerLibraryManager.getInstance(project).refreshVendorDir(true, null);

    return vendor == null ? null : vendor.getPath() + "/" + path;
  }

  protected void notify(@NotNull Project project, @NotNull String displayName, @Nullable ComposerLogMessageBuilder.Settings settings) {
    final String title = PhpBundle.message("framework.composer.packages.were.changed.0.test.config.title");
    final String description = PhpBundle.message("framework.composer.packages.were.changed.0.test.config.popup", displayName);
    // Title and description are joined into one message for the Composer log.
    ComposerLogService.getInstance(project).report(title + ". " + description, settings, true, null, false);
  }


  @Override
  @NotNull
  public List<String> getPath() {
    return ContainerUtil.newArrayList("require", "require-dev");
  }

  /**
   * No-op by default; subclasses override this to apply their framework settings.
   */
  public void updateSettings(@NotNull Project project, @Nullable PhpInterpreter interpreter) {

  }

  /**
   * Updates the settings of every package config client for the project's composer interpreter.
   */
  public static void updatePackagesSettings(@NotNull Project project) {
    for (ComposerConfigClient packageComposerConfigPathClient : EP_NAME.getExtensions()) {
      // The interpreter is looked up again for each extension, though it is the same each time.
      final String interpreterId = ComposerDataService.getInstance(project).getComposerExecutionData().interpreterId;
      final PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
      // Extensions that are not package clients come back null from the cast and are skipped.
      PackageComposerConfigClient packageComposerConfigClient = ObjectUtils.
        tryCast(packageComposerConfigPathClient, PackageComposerConfigClient.class);
      if (packageComposerConfigClient != null) {
        packageComposerConfigClient.updateSettings(project, interpreter);
      }
    }
  }
}
