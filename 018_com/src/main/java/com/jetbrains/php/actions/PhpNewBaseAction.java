/*
 * Base action for creating a PHP file from an internal template under a chosen directory.
 * actionPerformed finds the IDE view, the project and a target directory. invoke then asks the
 * subclass for a data provider, such as a dialog, that supplies the base directory, template name,
 * relative file path and properties. The file is built from the template, the subdirectories named
 * in the path are found or created, and the file is added there inside one write action wrapped in
 * a command. update and isAvailable decide when the action shows, and isValidFilePath is the
 * shared check that dialogs run before OK.
 */
package com.jetbrains.php.actions;

import com.intellij.ide.IdeView;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PathUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.templates.PhpCreateFileFromTemplateDataProvider;
import com.jetbrains.php.templates.PhpFileTemplateUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpNewBaseAction extends AnAction {
  /**
   * Paths are normalised to this separator before splitting, so both the platform separator and
   * '/' mark directories.
   */
  private static final String SEPARATOR = "/";

  protected PhpNewBaseAction(@NotNull String actionName, @NotNull String description, @NotNull Icon icon) {
    super(actionName, description, icon);
  }

  protected PhpNewBaseAction(@NotNull String actionName, @NotNull String description) {
    this(actionName, description, PhpIcons.PHP_FILE);
  }

  /**
   * Returns without doing anything when there is no IDE view, no project or no directory.
   */
  public void actionPerformed(AnActionEvent e) {
    final DataContext dataContext = e.getDataContext();
    final IdeView view = LangDataKeys.IDE_VIEW.getData(dataContext);
    if (view == null) {
      return;
    }
    final Project project = PlatformDataKeys.PROJECT.getData(dataContext);
    if (project == null) {
      return;
    }

    final PsiDirectory initialBaseDir = view.getOrChooseDirectory();
    if (initialBaseDir == null) return;
    invoke(project, initialBaseDir, null, view);
  }

  /**
   * A null provider means nothing is to be created, such as after a cancelled dialog. When a view
   * is given, the new file is selected in it afterwards.
   */
  public void invoke(@NotNull final Project project, @NotNull PsiDirectory initialBaseDir, @Nullable final PsiFile file, final @Nullable IdeView view) {
    final PhpCreateFileFromTemplateDataProvider dataProvider = getDataProvider(project, initialBaseDir, file);
    if (dataProvider == null) return;

    final PsiDirectory baseDir = dataProvider.getBaseDirectory();
    final String templateName = dataProvider.getTemplateName();
    final String filePath = dataProvider.getFilePath();
    final Properties properties = dataProvider.getProperties(baseDir);
    // Only the last path segment goes into FILE_NAME, so sub/Foo.php gives Foo.php.
    properties.setProperty("FILE_NAME", PathUtil.getFileName(filePath));

    // These refs carry the created element or an error out of the runnables, since both are
    // inspected only after the command has finished.
    final Ref<PsiElement> fileRef = new Ref<PsiElement>();
    final Ref<IncorrectOperationException> exceptionRef = new Ref<IncorrectOperationException>();
    final Runnable command = new Runnable() {
      @Override
      public void run() {
        final Runnable run = new Runnable() {
          @Override
          public void run() {
            // Splitting "sub/dir/Foo.php" gives [sub, dir, Foo.php]: the last item is the file
            // name and the rest are directories below baseDir.
            final List<String> path = StringUtil.split(filePath.replace(File.separator, SEPARATOR), SEPARATOR);
            try {
              final String fileName = path.get(path.size() - 1);
              // The template produces the file element first, and it is placed in its target
              // directory only after the subdirectories exist.
              fileRef.set(PhpFileTemplateUtil.createPhpFileFromInternalTemplate(project, baseDir, templateName, properties, fileName));
            }
            catch (IOException e) {
              exceptionRef.set(new IncorrectOperationException(
                PhpBundle.message("error.template.unable.parse.internal.template", templateName)));
              return;
            }

            if (fileRef.isNull()) {
              exceptionRef.set(new IncorrectOperationException(
                PhpBundle.message("error.template.unable.create.from.internal.template", templateName)));
              return;
            }

            // Walks the directory segments down from baseDir, reusing existing subdirectories and
            // creating missing ones, so for sub/dir/Foo.php parentDirectory ends at
            // baseDir/sub/dir.
            PsiDirectory parentDirectory = baseDir;
            try {
              for (int i = 0, pathSize = path.size() - 1; i < pathSize; i++) {
                final String subDirectoryName = path.get(i);
                final PsiDirectory subDirectory = parentDirectory.findSubdirectory(subDirectoryName);
                if (subDirectory != null) {
                  parentDirectory = subDirectory;
                }
                else {
                  parentDirectory = parentDirectory.createSubdirectory(subDirectoryName);
                }
              }
            }
            catch (IncorrectOperationException e) {
              exceptionRef.set(e);
              return;
            }

            try {
              // The ref is replaced by the element that add returns, so the later selection
              // targets the element placed in the directory.
              fileRef.set(parentDirectory.add(fileRef.get()));
            }
            catch (IncorrectOperationException e) {
              exceptionRef.set(new IncorrectOperationException(
                PhpBundle.message("error.file.unable.create.selected.directory", filePath)));
            }
          }
        };
        // File and PSI changes must run inside a write action, and the surrounding command groups
        // the whole creation under the action's name.
        ApplicationManager.getApplication().runWriteAction(run);
      }
    };

    CommandProcessor.getInstance().executeCommand(project, command, getActionName(), null);

    // An error from any step is shown after the command, titled with the action name, and no
    // element is selected.
    if (!exceptionRef.isNull()) {
      Messages.showErrorDialog(exceptionRef.get().getMessage(), getActionName());
      return;
    }

    if (fileRef.isNull()) {
      return;
    }

    if (view != null) {
      view.selectElement(fileRef.get());
    }
  }

  @Nullable
  protected abstract PhpCreateFileFromTemplateDataProvider getDataProvider(@NotNull Project project, @NotNull PsiDirectory baseDir, @Nullable PsiFile initialFile);

  @NotNull
  private String getActionName() {
    return getTemplatePresentation().getText();
  }

  /**
   * Hidden as well as disabled when unavailable, so the action does not appear where it cannot
   * run.
   */
  public void update(AnActionEvent e) {
    final boolean enabled = isAvailable(e.getDataContext());

    final Presentation presentation = e.getPresentation();
    presentation.setVisible(enabled);
    presentation.setEnabled(enabled);
  }

  /**
   * False without a project, while the project is in dumb mode, or when there is no IDE view with
   * at least one directory.
   */
  public static boolean isAvailable(DataContext dataContext) {
    final Project project = PlatformDataKeys.PROJECT.getData(dataContext);
    if (project == null) {
      return false;
    }
    if (DumbService.getInstance(project).isDumb()) {
      return false;
    }
    final IdeView view = LangDataKeys.IDE_VIEW.getData(dataContext);
    if (view == null || view.getDirectories().length == 0) {
      return false;
    }

    return true;
  }

  /**
   * Returns null for an acceptable path and a message otherwise. Separators are normalised, an
   * empty path or one with no segments is rejected, and every segment must be a valid file name.
   * Last, the path with its leading '/' trimmed must not exist yet under baseDirectory, so
   * sub/Foo.php is refused if baseDirectory/sub/Foo.php exists.
   */
  @Nullable
  protected static String isValidFilePath(@NotNull String fullFilePath, @NotNull PsiDirectory baseDirectory) {
    final String filePath = StringUtil.replace(fullFilePath, File.separator, SEPARATOR);
    if (filePath.length() == 0) {
      return PhpBundle.message("validation.file.not.valid.name", fullFilePath);
    }

    final List<String> split = StringUtil.split(filePath, SEPARATOR);
    if (split.size() == 0) {
      return PhpBundle.message("validation.file.not.valid.name", fullFilePath);
    }
    for (int i = 0; i < split.size(); i++) {
      final String path = split.get(i);
      if (!PhpNameUtil.isValidFileName(path)) {
        return PhpBundle.message("validation.file.not.valid.name", fullFilePath);
      }
    }

    final VirtualFile baseDirectoryFile = baseDirectory.getVirtualFile();
    final VirtualFile fileByRelativePath = baseDirectoryFile.findFileByRelativePath(PhpNameUtil.trimStart(filePath, '/'));
    if (fileByRelativePath != null) {
      return PhpBundle.message("validation.file.already.exists", fullFilePath);
    }
    return null;
  }
}
