/*
 * Shows an editor banner over PHP files opened from the stubs bundled with the plugin. The banner
 * offers to open the public stubs repository, to open the PHP runtime settings, or to never show
 * it again. That last choice is stored as an application-wide property, which is checked before
 * anything else.
 */
package com.jetbrains.php.config.library;

import com.intellij.ide.BrowserUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.JarFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.EditorNotifications;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurable;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.ui.PhpUiUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpEmbeddedStubsNotificationProvider extends EditorNotifications.Provider<EditorNotificationPanel> implements DumbAware {

  private static final Key<EditorNotificationPanel> KEY = Key.create("php.embedded.stubs.notification.provider");
  /**
   * Application-level property; once it holds "true", no banner is created in any project.
   */
  private static final String DO_NOT_SHOW_PROPERTY = "php.embedded.stubs.notification.provider.do.not.show.again.property";

  @Override
  public @NotNull Key<EditorNotificationPanel> getKey() {
    return KEY;
  }

  @Override
  public @Nullable EditorNotificationPanel createNotificationPanel(@NotNull VirtualFile file, @NotNull FileEditor fileEditor,
                                                                   @NotNull Project project) {
    if (PropertiesComponent.getInstance().isTrueValue(DO_NOT_SHOW_PROPERTY)) {
      return null;
    }

    // All four checks must hold. For ".../php.jar!/stubs/standard/basic.php" the grandparent is
    // "stubs", so the banner shows; a file lying directly in "stubs" has a different grandparent
    // and gets none.
    if (fileEditor instanceof TextEditor &&
        FileTypeRegistry.getInstance().isFileOfType(file, PhpFileType.INSTANCE) &&
        "stubs".equals(getStubsRootName(file)) &&
        isEmbeddedPhpRuntime(file)) { // Do not show notification for non-embedded PHP runtime
      final EditorNotificationPanel panel = new EditorNotificationPanel();

      panel.setText(PhpBundle.message("php.embedded.stubs.notification.provider.notification"));

      panel.createActionLabel(PhpBundle.message("php.embedded.stubs.notification.provider.clone"),
                              () -> BrowserUtil.browse("https://github.com/JetBrains/phpstorm-stubs/"));

      panel.createActionLabel(PhpBundle.message("php.embedded.stubs.notification.provider.provide"), () -> {
        PhpProjectConfigurable configurable = new PhpProjectConfigurable(project);
        // Opens the project PHP settings with the runtime tab selected.
        configurable.openPhpRuntimeTab(true);
        PhpUiUtil.editConfigurable(project, configurable);
      });

      panel.createActionLabel(PhpBundle.message("php.embedded.stubs.notification.provider.do.not.show.again"), () -> {
        PropertiesComponent.getInstance().setValue(DO_NOT_SHOW_PROPERTY, "true");
        // Refreshes all open banners so the current one disappears at once.
        EditorNotifications.getInstance(project).updateAllNotifications();
      });

      return panel;
    }

    return null;
  }

  public static boolean isStubsFile(@NotNull VirtualFile file) {
    // Checks only the path, not the file type or the "stubs" grandparent used for the banner.
    return isEmbeddedPhpRuntime(file);
  }

  private static boolean isEmbeddedPhpRuntime(@NotNull VirtualFile file) {
    String path = file.getPath();
    // "&&" binds tighter than "||". The first case matches the compiled output folder only in
    // internal mode; the second matches files inside a php.jar archive under its stubs folder.
    return ApplicationManager.getApplication().isInternal() && path.contains("/out/classes/production/intellij.php.impl/stubs/")
           || file.getFileSystem() instanceof JarFileSystem && path.contains("/php.jar!/stubs/");
  }

  private static @Nullable String getStubsRootName(@NotNull VirtualFile file) {
    // Returns the grandparent directory's name, or null when the file has fewer than two
    // ancestors.
    VirtualFile parent = file.getParent();
    if (parent != null) {
      VirtualFile parentParent = parent.getParent();
      if (parentParent != null) {
        return parentParent.getName();
      }
    }
    return null;
  }
}
