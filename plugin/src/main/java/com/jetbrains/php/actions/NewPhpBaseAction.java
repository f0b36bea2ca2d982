/*
 * Creates a new PHP file from an internal file template when the action is invoked in a project
 * view. Subclasses supply the template name, target path and properties through a
 * CreateFromTemplateDataProvider. actionPerformed resolves the view, project and target directory,
 * then asks getDataProvider for that data. Inside one command and write action it renders the
 * template, creates any intermediate directories named in the path and adds the file to the
 * deepest one. Errors raised there are carried out through a Ref and shown in a dialog afterwards;
 * on success the new element is selected in the view. update and isAvailable hide the action when
 * there is no project, when the view is missing or has no directories, or during dumb mode, and
 * isValidFilePath is a shared path check that dialogs can run first.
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
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PathUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.templates.CreateFromTemplateDataProvider;
import com.jetbrains.php.templates.PhpFileTemplateUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for PHP template-based actions.
 */
public abstract class NewPhpBaseAction extends AnAction {
  /**
   * Separator used for relative paths here; platform separators are converted to it before a path
   * is split into directory and file segments.
   */
  private static final String SEPARATOR = "/";

  /**
   * Sets text and description to be displayed for the action in the main menu
   * (during registration), and pass them to corresponding setters of parent.
   * Also sets -New PHP- icon.
   */
  protected NewPhpBaseAction(String actionName, String description) {
    super(actionName, description, PhpIcons.PHP_FILE);

  }

  /**
   * Declared final, so subclasses customise it only through getDataProvider and getActionName.
   * Each early return leaves the project untouched: no view, no project, no chosen directory or a
   * null provider ends the action silently.
   */
  public final void actionPerformed(AnActionEvent e) {
    final DataContext dataContext = e.getDataContext();

    final IdeView view = LangDataKeys.IDE_VIEW.getData(dataContext);
    if (view == null) return;
    final Project project = PlatformDataKeys.PROJECT.getData(dataContext);
    if (project == null) return;

    final PsiDirectory baseDir = view.getOrChooseDirectory();
    if (baseDir == null) return;

    final CreateFromTemplateDataProvider dataProvider = getDataProvider(project, baseDir);
    if (dataProvider == null) {
      return;
    }

    final String templateName = dataProvider.getTemplateName();
    final String filePath = dataProvider.getFilePath();

    // FILE_NAME gets the last path segment only, so for a path of a/b/Foo.php the template sees
    // Foo.php, not the directories.
    final Properties properties = dataProvider.getProperties(baseDir);
    properties.setProperty("FILE_NAME", PathUtil.getFileName(filePath));

    // The Runnables cannot throw IncorrectOperationException out of the command, so the created
    // element and any error are passed back through these Refs and inspected after executeCommand
    // returns.
    final Ref<PsiElement> fileRef = new Ref<PsiElement>();
    final Ref<IncorrectOperationException> exceptionRef = new Ref<IncorrectOperationException>();
    // Running the write action inside a command named after the action groups the directory and
    // file creation into one undoable step.
    CommandProcessor.getInstance().executeCommand(project, new Runnable() {
                                                    public void run() {
                                                      Runnable run = new Runnable() {
                                                        public void run() {
                                                          // Split after normalising separators, e.g.
                                                          // a\b\Foo.php on Windows becomes [a, b, Foo.php]:
                                                          // the last entry is the file name and every earlier
                                                          // entry is a directory to find or create.
                                                          final List<String> path = StringUtil.split(filePath.replace(File.separator, SEPARATOR), SEPARATOR);
                                                          try {
                                                            final String fileName = path.get(path.size() - 1);
                                                            // The template is rendered before any directory is
                                                            // created, so a template failure leaves the
                                                            // directory tree unchanged.
                                                            fileRef.set(PhpFileTemplateUtil
                                                                          .createPhpFileFromInternalTemplate(project, baseDir, templateName,
                                                                                                             properties, fileName));
                                                          }
                                                          catch (IOException ex) {
                                                            // Creating from internal template failed
                                                            exceptionRef.set(new IncorrectOperationException(PhpBundle
                                                                                                               .message("error.template.unable.parse.internal.template",
                                                                                                                        templateName)
                                                            ));
                                                            return;
                                                          }

                                                          // A null result without an exception is also treated
                                                          // as a failure, reported with its own message.
                                                          if (fileRef.isNull()) {
                                                            // Creating from internal template failed
                                                            exceptionRef.set(new IncorrectOperationException(PhpBundle
                                                                                                               .message("error.template.unable.create.from.internal.template",
                                                                                                                        templateName)
                                                            ));
                                                            return;
                                                          }

                                                          /*
                                                           Create required directories
                                                          */

                                                          PsiDirectory parentDirectory = baseDir;
                                                          // Walks down from baseDir, reusing each existing
                                                          // subdirectory and creating missing ones; with [a,
                                                          // b, Foo.php] only a and b are visited because
                                                          // pathSize excludes the file name. If creation fails
                                                          // part way, the directories made so far are not
                                                          // removed here and the runnable ends with the
                                                          // exception recorded.
                                                          try {
                                                          // for each directory name from full file name
                                                          final int pathSize = path.size() - 1;
                                                          for (int i = 0; i < pathSize; i++) {
                                                            String subDirectoryName = path.get(i);
                                                            // if current sub directory was not created before
                                                            PsiDirectory subDirectory = parentDirectory.findSubdirectory(subDirectoryName);
                                                            if (subDirectory != null) {
                                                              // use created
                                                              parentDirectory = subDirectory;
                                                            } else {
                                                              // else create new
                                                              parentDirectory = parentDirectory.createSubdirectory(subDirectoryName);
                                                            }
                                                          }
                                                          } catch (IncorrectOperationException e) {
                                                            exceptionRef.set(e);
                                                            return;
                                                          }

                                                          try {
                                                            // The result of add replaces the template element in
                                                            // fileRef, so the element later selected in the view
                                                            // is the one placed in parentDirectory. A failure
                                                            // here is reported with the full requested path.
                                                            fileRef.set(parentDirectory.add(fileRef.get()));
                                                          }
                                                          catch (IncorrectOperationException ex) {
                                                            // Creating file failed
                                                            exceptionRef.set(new IncorrectOperationException(PhpBundle
                                                                                                             .message("error.file.unable.create.selected.directory",
                                                                                                                      filePath)));
                                                          }
                                                        }
                                                      };
                                                      // Directory and file creation modify PSI, so the
                                                      // whole sequence runs inside a write action.
                                                      ApplicationManager.getApplication().runWriteAction(run);
                                                    }
                                                  }, getActionName(), null
    );

    // Errors are shown only after the command has finished, outside the write action.
    if (!exceptionRef.isNull()) {
      Messages.showErrorDialog(exceptionRef.get().getMessage(), getActionName());
      return;
    }

    if (fileRef.isNull()) {
      return;
    }

    // Selects the added file in the view the action was invoked from.
    view.selectElement(fileRef.get());
  }

  /**
   * Returns the template name, file path and properties for the new file, or null to abandon the
   * action; it is called before anything is written.
   */
  @Nullable
  protected abstract CreateFromTemplateDataProvider getDataProvider(@NotNull Project project, @NotNull PsiDirectory baseDir);

  /**
   * Used as the command name for undo and as the title of error dialogs.
   */
  @NotNull
  protected abstract String getActionName();

  public void update(AnActionEvent e) {
    // Get required data keys
    final DataContext dataContext = e.getDataContext();
    // Set template presentation to update
    final Presentation presentation = e.getPresentation();
    // One flag drives both visibility and enablement, so when unavailable the action is hidden
    // rather than shown greyed out.
    final boolean enabled = isAvailable(dataContext);
    presentation.setVisible(enabled);
    presentation.setEnabled(enabled);
  }

  /**
   * This action is applicable in context where a view is available:
   * <p/>
   * * view != null
   * view.directories are not empty
   */
  protected boolean isAvailable(DataContext dataContext) {
    // Availability needs a project, no dumb mode unless the action reports itself dumb aware, and
    // an IDE view with at least one directory.
    final Project project = PlatformDataKeys.PROJECT.getData(dataContext);
    if (project == null) {
      return false;
    }

    // isDumbAware returns false here, so unless a subclass overrides it the action is hidden while
    // the project is in dumb mode.
    DumbService dumbService = DumbService.getInstance(project);
    if (dumbService.isDumb() && !isDumbAware()) {
      return false;
    }

    final IdeView view = LangDataKeys.IDE_VIEW.getData(dataContext);
    return view != null && view.getDirectories().length != 0;
  }

  @Override
  public boolean isDumbAware() {
    return false;
  }

  /**
   * Returns a user-facing error message for an invalid or already existing path, or null when the
   * path can be used.
   */
  @Nullable
  protected static String isValidFilePath(@NotNull String fullFilePath, @NotNull PsiDirectory baseDirectory) {
    // On Windows backslashes become '/', so a\Foo.php and a/Foo.php are checked the same way.
    String filePath = StringUtil.replace(fullFilePath, File.separator, SEPARATOR);
    if (filePath.length() == 0) {
      return PhpBundle.message("validation.file.not.valid.name", fullFilePath);
    }

    final List<String> split = StringUtil.split(filePath, SEPARATOR);
    // A path that yields no segments after splitting is rejected like an empty one.
    if (split.size() == 0) {
      return PhpBundle.message("validation.file.not.valid.name", fullFilePath);
    }

    // check file name have correct symbols
    for (int i = 0; i < split.size(); i++) {
      // Every segment is checked, so a directory name such as a in a/Foo.php must also pass
      // PhpNameUtil.isValidFileName.
      String path = split.get(i);
      if (!PhpNameUtil.isValidFileName(path)) {
        return PhpBundle.message("validation.file.not.valid.name", fullFilePath);
      }
    }

    // Existence is checked relative to the base directory after trimming a leading '/', so
    // /a/Foo.php is looked up as a/Foo.php; an existing directory at that path also counts as
    // taken.
    final VirtualFile baseDirectoryFile = baseDirectory.getVirtualFile();
    // check file is not already exists
    final VirtualFile fileByRelativePath = baseDirectoryFile.findFileByRelativePath(PhpNameUtil.trimStart(filePath, '/'));
    if (fileByRelativePath != null) {
      return PhpBundle.message("validation.file.already.exists", fullFilePath);
    }

    // valid!
    return null;
  }
}
