/*
 * Fills in the Phing executable path from the phing/phing package installed in the project's
 * Composer vendor directory. The launcher's relative path gets a .bat suffix on Windows and none
 * elsewhere.
 */
package com.jetbrains.php.phing;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.composer.configData.PackageComposerConfigClient;
import com.jetbrains.php.config.interpreters.PhpInterpreter;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhingComposerConfig extends PackageComposerConfigClient {
  @NonNls private static final String PACKAGE = "phing/phing";
  @NonNls private static final String RELATIVE_PATH = "phing/phing/bin/phing" + (SystemInfo.isWindows ? ".bat" : "");
  @NonNls private static final String PHING_DISPLAY_NAME = "Phing";

  public PhingComposerConfig() {
    super(PACKAGE, RELATIVE_PATH);
  }

  @Override
  public void updateSettings(@NotNull Project project,
                             @Nullable PhpInterpreter interpreter,
                             @Nullable VirtualFile composerJsonFile) {
    // A path that is already set is left untouched; only an empty path is filled in.
    PhingStateService phingStateService = PhingStateService.getInstance(project);
    if (!StringUtil.isEmpty(phingStateService.getPhingPath())) {
      return;
    }

    // The launcher is looked up relative to the vendor directory of the project's main Composer
    // config.
    VirtualFile composerConfig = ComposerConfigManager.getInstance(project).getMainConfig();
    String executable = findFromComposerVendor(project, RELATIVE_PATH, composerConfig);
    // Outside unit-test mode the path is stored only if the file exists on disk. After the path is
    // stored, a notification reports the change under the Phing settings entry.
    if (!StringUtil.isEmpty(executable) && (FileUtil.exists(executable) || ApplicationManager.getApplication().isUnitTestMode())) {
      phingStateService.setPhingPath(executable);
      notify(project, PHING_DISPLAY_NAME, ComposerLogMessageBuilder.Settings.PHING);
    }
  }

  @Nullable
  @Override
  public ComposerLogMessageBuilder.Settings getSettings() {
    return ComposerLogMessageBuilder.Settings.PHING;
  }
}
