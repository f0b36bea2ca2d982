/*
 * A combo box with a browse button for choosing which PHP executable to use. The constructor fills
 * the combo's history with a default path and the executable paths of local interpreters whose
 * file exists. It selects that default and attaches a file chooser that opens at it. The text may
 * be a file path, the bare executable name, or the default-project-interpreter label.
 * validatePhpPath checks each of these forms against the project, and getPhpPath maps the label to
 * null and blank text to an empty string.
 */
package com.jetbrains.php.composer;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileTypes.FileTypes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorComboBox;
import com.intellij.ui.TextAccessor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManager;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.config.PhpProjectConfigurationFacade.PHP_EXECUTABLE;

public class InterpretersComboWithBrowseButton extends ComponentWithBrowseButton<EditorComboBox> implements TextAccessor {
  /**
   * Localized label that validatePhpPath and getPhpPath compare against the trimmed combo text;
   * matching text stands for the project's own interpreter rather than a file path.
   */
  private static final String DEFAULT_PROJECT_INTERPRETER = PhpBundle.message("framework.composer.default.project.interpreter");

  public InterpretersComboWithBrowseButton(@Nullable Project project) {
    // The combo starts empty and as plain text, and its items come from the history set below; no
    // browse listener is passed here because one is added at the end of the constructor.
    super(new EditorComboBox("", project, FileTypes.PLAIN_TEXT), null);

    FileChooserDescriptor fileDescriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor();
    fileDescriptor.setTitle(PhpBundle.message("framework.composer.path.to.php.executable.titled"));
    fileDescriptor.setDescription(PhpBundle.message("framework.composer.specify.php.executable.0", PHP_EXECUTABLE));

    final PhpInterpretersManager manager = PhpInterpretersManagerImpl.getInstance(project);
    String initialPhpPath = getDefaultPhpPath(project);
    // A set so the default path and an interpreter with the same executable appear only once;
    // HashSet has no order, so the history is not in interpreter-list order.
    final Set<String> paths = new HashSet<>();
    paths.add(initialPhpPath);
    final LocalFileSystem fileSystem = LocalFileSystem.getInstance();
    for (PhpInterpreter interpreter : manager.getInterpreters()) {
      // Remote interpreters are left out, as are local ones with an empty path or no file found at
      // that path in the local file system.
      if (interpreter.isRemote()) {
        continue;
      }
      final String phpHome = interpreter.getPathToPhpExecutable();
      if (StringUtil.isEmpty(phpHome) || fileSystem.findFileByPath(phpHome) == null) {
        continue;
      }
      paths.add(phpHome);
    }

    getCombo().setHistory(ArrayUtil.toStringArray(paths));
    // Selects getDefaultPhpPath's result: the project's local interpreter path if it has one, else
    // the bare PHP_EXECUTABLE name.
    getCombo().setSelectedItem(initialPhpPath);

    BrowseFolderActionListener<EditorComboBox> listener = new BrowseFolderActionListener<EditorComboBox>(null, null, this, null,
                                                                                                         fileDescriptor, EditorComboBox.COMPONENT_ACCESSOR) {
      @Nullable
      @Override
      protected VirtualFile getInitialFile() {
        // Opens the chooser at the default path captured at construction, not at the current text;
        // when nothing exists there, for example for the bare executable name, it falls back to
        // the superclass choice.
        final VirtualFile file = LocalFileSystem.getInstance().findFileByPath(initialPhpPath);
        if (file != null) {
          return file;
        }
        return super.getInitialFile();
      }
    };
    addActionListener(listener);
  }

  /**
   * Returns null when the text is acceptable, otherwise a ValidationInfo attached to the combo.
   * The bare executable name passes without any file check, and the default-project label passes
   * only if the project has a local interpreter. Any other text must name an existing file that is
   * not a directory.
   */
  public ValidationInfo validatePhpPath(@NotNull Project project) {
    String path = getText();
    JComponent component = getCombo();

    if (StringUtil.isEmptyOrSpaces(path)) {
      return new ValidationInfo(PhpBundle.message("framework.composer.empty.path.to.0", PHP_EXECUTABLE), component);
    }

    path = path.trim();
    if (path.equals(PHP_EXECUTABLE)) {
      return null;
    }
    else if (path.equals(DEFAULT_PROJECT_INTERPRETER)) {
      PhpInterpreter phpInterpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
      if (phpInterpreter == null) {
        return new ValidationInfo(PhpBundle.message("framework.composer.default.interpreter.is.not.configured"), component);
      }
      if (phpInterpreter.isRemote()) {
        return new ValidationInfo(PhpBundle.message("framework.composer.default.interpreter.for.this.project.is.remote"), component);
      }
      return null;
    }

    // java.io.File resolves a relative path against the process working directory, not the
    // project.
    File file = new File(path);
    if (!file.exists()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.file.0.is.not.found", path), component);
    }
    else if (file.isDirectory()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.path.validation.0.is.a.directory", path), component);
    }

    return null;
  }

  @NotNull
  public static String getDefaultPhpPath(Project project) {
    if (project == null) {
      return PHP_EXECUTABLE;
    }
    PhpInterpreter phpProjectInterpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    if (phpProjectInterpreter != null && !phpProjectInterpreter.isRemote()) {
      String phpHome = phpProjectInterpreter.getPathToPhpExecutable();
      if (!StringUtil.isEmpty(phpHome)) {
        return phpHome;
      }
      return PHP_EXECUTABLE;
    }
    return PHP_EXECUTABLE;
  }

  public String getText() {
    // Trimmed, so surrounding spaces never reach the label and executable-name comparisons.
    return getCombo().getText().trim();
  }

  public void setText(String text) {
    // Runs on the UI thread; when called from another thread the change is deferred, so an
    // immediate getText may still return the old text.
    UIUtil.invokeLaterIfNeeded(() -> getCombo().setText(text));
  }

  public EditorComboBox getCombo() {
    return getChildComponent();
  }

  @Nullable
  public String getPhpPath() {
    String path = getText();
    if (StringUtil.isEmptyOrSpaces(path)) {
      return "";
    }
    if (path.equals(DEFAULT_PROJECT_INTERPRETER)) {
      return null;
    }
    return path;
  }
}
