/*
 * Reads the version constraint of one test framework package from the "require" and "require-dev"
 * sections of composer.json and reacts when it is present. As a ComposerConfigClient, getPath
 * names the sections, parse picks the first string value found under the package name, and consume
 * receives that value. consume resolves the interpreter from Composer's execution settings and
 * passes it to updateSettings. updateSettings fills in an executable path below the Composer
 * vendor directory only when the framework has no configuration for that interpreter, or that
 * configuration has no executable path. After filling one in, it reports the change to the
 * Composer log.
 */
package com.jetbrains.php.testFramework;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.actions.log.ComposerLogService;
import com.jetbrains.php.composer.configData.ComposerConfigClient;
import com.jetbrains.php.composer.lib.ComposerLibraryManager;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpTestFrameworkComposerConfig implements ComposerConfigClient<String> {
  /**
   * Section keys handed back by getPath; parse expects the map it receives to hold the JSON found
   * under them.
   */
  private static final List<String> TAGS = ContainerUtil.newArrayList("require", "require-dev");
  private final PhpTestFrameworkType myFrameworkType;
  private final String myFrameworkPackage;
  private final String myRelativePath;

  public PhpTestFrameworkComposerConfig(
    @NotNull PhpTestFrameworkType frameworkType,
    @NotNull String frameworkPackage,
    @NotNull String relativePath
  ) {
    myFrameworkType = frameworkType;
    myFrameworkPackage = frameworkPackage;
    myRelativePath = relativePath;
  }

  @Override
  public String parse(@NotNull Map<String, JsonElement> elements) {
    // The first section in the map's iteration order whose object holds the package as a primitive
    // wins; for example {"myFrameworkPackage-name": "^9.5"} in require-dev yields "^9.5". Null or
    // non-object sections are skipped.
    for (JsonElement element : elements.values()) {
      if (element != null && element.isJsonObject()) {
        JsonObject object = element.getAsJsonObject();
        JsonElement packageElement = object.get(myFrameworkPackage);
        if (packageElement != null && packageElement.isJsonPrimitive()) {
          return packageElement.getAsString();
        }
      }
    }
    // Null means the package is not required, which consume treats as "do nothing".
    return null;
  }

  @Override
  public void consume(String version, @NotNull Project project) {
    // A null or empty version (package absent or blank constraint) leaves settings untouched.
    if (StringUtil.isEmpty(version)) {
      return;
    }

    // The interpreter is the one Composer is configured to run with; updateSettings accepts a null
    // result.
    String interpreterId = ComposerDataService.getInstance(project).getComposerExecutionData().interpreterId;
    PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
    updateSettings(project, version, interpreter);
  }

  protected void updateSettings(@NotNull Project project, @NotNull String version, @Nullable PhpInterpreter interpreter) {
    PhpTestFrameworkConfiguration configuration =
      PhpTestFrameworkSettingsManager.getInstance(project).getConfigByInterpreter(myFrameworkType, interpreter);
    // An existing configuration with a non-empty executable path is never overwritten; only
    // missing or blank paths are filled.
    if (configuration == null || StringUtil.isEmpty(configuration.getExecutablePath())) {
      String executable = findFromComposerVendor(project, myRelativePath);
      // Without a vendor directory nothing is created, so no empty configuration is left behind.
      if (StringUtil.isEmpty(executable)) {
        return;
      }

      PhpTestFrameworkConfiguration newConfig =
        PhpTestFrameworkSettingsManager.getInstance(project).getOrCreateByInterpreter(myFrameworkType, interpreter);
      // Remote interpreters keep the forward-slash form built by findFromComposerVendor; local
      // ones get platform separators.
      newConfig.setExecutablePath(interpreter != null && interpreter.isRemote() ? executable : PathUtil.toSystemDependentName(executable));

      notify(project, newConfig);
    }
  }

  protected void notify(@NotNull Project project, @NotNull PhpTestFrameworkConfiguration newConfig) {
    String title = PhpBundle.message("framework.composer.packages.were.changed.0.test.config.title");
    String framework = newConfig.getFrameworkType().getDisplayName();
    String message = PhpBundle.message("framework.composer.packages.were.changed.0.test.config.popup", framework);
    ComposerLogService.getInstance(project).report(
      title + ". " + message, ComposerLogMessageBuilder.Settings.TEST_FRAMEWORKS, true, null, false
    );
  }

  @Nullable
  protected static String findFromComposerVendor(@NotNull Project project, @NotNull String pathFromVendor) {
    VirtualFile vendor = ComposerLibraryManager.getInstance(project).refreshVendorDir(true, null);
    if (vendor != null) {
      // Backslashes become slashes and one leading slash is removed before joining, so vendor
      // "/p/vendor" with "\bin\tool" or "/bin/tool" gives "/p/vendor/bin/tool".
      return vendor.getPath() + "/" + StringUtil.trimStart(PathUtil.toSystemIndependentName(pathFromVendor), "/");
    }
    return null;
  }

  @Override
  public @NotNull List<String> getPath() {
    return TAGS;
  }
}
