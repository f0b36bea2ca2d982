/*
 * Provides an editable combo box with a browse button for choosing the PHP executable used for
 * Composer. The constructor seeds the combo's history with the project's default PHP path and the
 * executables of local interpreters found on disk. It also wires a file chooser that opens at the
 * default path. A special label stands for "use the project interpreter": getPhpPath maps it to
 * null and validatePhpPath checks the configured interpreter for it. resetCombo loads the
 * selection from ComposerDataService, mapping a null stored path to that label when it is
 * available.
 */
package com.jetbrains.php.composer;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileTypes.FileTypes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorComboBox;
import com.intellij.ui.TextAccessor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.HashSet;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManager;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

import java.io.File;
import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InterpretersComboWithBrowseButton extends ComponentWithBrowseButton<EditorComboBox> implements TextAccessor {
  /**
   * Display text meaning "use the project's interpreter". getPhpPath turns it into null, and
   * resetCombo shows it when no explicit path is stored.
   */
  private static final String DEFAULT_PROJECT_INTERPRETER = PhpBundle.message("framework.composer.default.project.interpreter");

  public InterpretersComboWithBrowseButton(@Nullable Project project) {
    super(new EditorComboBox("", project, FileTypes.PLAIN_TEXT), null);

    final FileChooserDescriptor fileDescriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor();
    fileDescriptor.setTitle(PhpBundle.message("framework.composer.path.to.php.executable.titled"));
    fileDescriptor.setDescription(PhpBundle.message("framework.composer.specify.php.executable.0",
                                                    PhpProjectConfigurationFacade.PHP_EXECUTABLE));

    final PhpInterpretersManager manager = PhpInterpretersManagerImpl.getInstance(project);
    final String initialPhpPath = getDefaultPhpPath(project);
    // A set keeps one history entry when the default path equals an interpreter's path. Being a
    // HashSet, it does not preserve insertion order in the history.
    Set<String> paths = new HashSet<>();
    paths.add(initialPhpPath);
    final LocalFileSystem fileSystem = LocalFileSystem.getInstance();
    for (PhpInterpreter interpreter : manager.getInterpreters()) {
      // Remote interpreters are skipped, and local ones are kept only if their executable path is
      // non-empty and found by the local file system.
      if (interpreter.isRemote()) {
        continue;
      }
      String phpHome = interpreter.getPathToPhpExecutable();
      if (!StringUtil.isEmpty(phpHome) && fileSystem.findFileByPath(phpHome) != null) {
        paths.add(phpHome);
      }
    }

    getCombo().setHistory(ArrayUtil.toStringArray(paths));
    getCombo().setSelectedItem(initialPhpPath);

    final TextComponentAccessor<EditorComboBox> accessor = EditorComboBox.COMPONENT_ACCESSOR;
    // The chooser starts at the initial PHP path when that file exists locally, otherwise it falls
    // back to the default start location.
    final ComponentWithBrowseButton.BrowseFolderActionListener<EditorComboBox> listener =
      new BrowseFolderActionListener<EditorComboBox>(null, null, this,
                                                     null, fileDescriptor, accessor) {
        @Nullable
        @Override
        protected VirtualFile getInitialFile() {
          VirtualFile file = LocalFileSystem.getInstance().findFileByPath(initialPhpPath);
          if (file != null) {
            return file;
          }

          return super.getInitialFile();
        }
      };
    addBrowseFolderListener(null, listener, true);
  }

  @Nullable
  public ValidationInfo validatePhpPath(@NotNull Project project) {
    String path = getText();
    JComponent component = getCombo();
    if (StringUtil.isEmptyOrSpaces(path)) {
      return new ValidationInfo(PhpBundle.message("framework.composer.empty.path.to.0", PhpProjectConfigurationFacade.PHP_EXECUTABLE),
                                component);
    }
    else {
      path = path.trim();
      if (path.equals(PhpProjectConfigurationFacade.PHP_EXECUTABLE)) {
        return null;
      }
      if (path.equals(DEFAULT_PROJECT_INTERPRETER)) {
        PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
        if (interpreter == null) {
          return new ValidationInfo(PhpBundle.message("framework.composer.default.interpreter.is.not.configured"), component);
        }
        if (interpreter.isRemote()) {
          return new ValidationInfo(PhpBundle.message("framework.composer.default.interpreter.for.this.project.is.remote"), component);
        }
        return null;
      }
      final File file = new File(path);
      if (!file.exists()) {
        return new ValidationInfo(PhpBundle.message("framework.composer.file.0.is.not.found", path), component);
      }
      else {
        if (file.isDirectory()) {
          return new ValidationInfo(PhpBundle.message("framework.composer.path.validation.0.is.a.directory", path), component);
        }
        return null;
      }
    }
  }

  public void prependItem(final String item) {
    getCombo().prependItem(item);
  }

  public void selectItem(@Nullable final String item) {
    getCombo().setSelectedItem(item);
  }

  @NotNull
  public static String getDefaultPhpPath(Project project) {
    if (project == null) {
      return PhpProjectConfigurationFacade.PHP_EXECUTABLE;
    }

    final PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    if (interpreter == null || interpreter.isRemote()) {
      return PhpProjectConfigurationFacade.PHP_EXECUTABLE;
    }

    String phpHome = interpreter.getPathToPhpExecutable();
    return !StringUtil.isEmpty(phpHome) ? phpHome : PhpProjectConfigurationFacade.PHP_EXECUTABLE;
  }

  @Override
  public String getText() {
    // Trimming keeps surrounding spaces out of the path that is validated and returned.
    return getCombo().getText().trim();
  }

  @Override
  public void setText(final String item) {
    // The update may be deferred to the UI thread, so getText called right after from another
    // thread can still return the old text.
    UIUtil.invokeLaterIfNeeded(new Runnable() {
      @Override
      public void run() {
        getCombo().setText(item);
      }
    });
  }

  public EditorComboBox getCombo() {
    return getChildComponent();
  }

  @Nullable
  public String getPhpPath() {
    final String path = getText();
    if (StringUtil.isEmptyOrSpaces(path)) {
      return "";
    }
    if (path.equals(DEFAULT_PROJECT_INTERPRETER)) {
      return null;
    }
    return path;
  }

  public void resetCombo(@NotNull final ComposerDataService service, final boolean isDefaultIntertpreterAvailable) {
    final String phpPath = service.getPhpPath();
    // With no stored path and no default interpreter available, the combo is cleared. With no
    // stored path but a default available, it shows the default label. Otherwise it shows the
    // stored path, for example a stored executable path is put in both the text and the selection.
    if (phpPath == null && !isDefaultIntertpreterAvailable) {
      setText("");
      getCombo().setSelectedItem(null);
    }
    else {
      final String pathToSet;
      if (phpPath == null) {
        pathToSet = DEFAULT_PROJECT_INTERPRETER;
      }
      else {
        pathToSet = phpPath;
      }
      setText(pathToSet);
      getCombo().setSelectedItem(pathToSet);
    }
  }


  public void prependDefaultItem() {
    // Puts the default-interpreter label at the top of the combo's items, which resetCombo and
    // selectDefaultItem rely on being selectable.
    prependItem(DEFAULT_PROJECT_INTERPRETER);
  }

  public void selectDefaultItem() {
    selectItem(DEFAULT_PROJECT_INTERPRETER);
  }
}
