/*
 * Creates PHP files in a project from the internal "PHP File" template, using given text as the
 * body and making any missing folders named in a relative path. createPhpFileWithContent puts an
 * element's doc comment before its text, createPhpFile wraps the path in a data provider with
 * fixed settings, and createFromTemplateDataProvider does the work inside one command and write
 * action. Failures inside the write action are stored in a Ref and rethrown once the command has
 * finished. When the static template manager is set, it replaces the project's manager.
 */
package com.jetbrains.php.refactoring;

import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PathUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.actions.PhpNewBaseAction;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.templates.PhpCreateFileFromTemplateDataProvider;
import com.jetbrains.php.templates.PhpFileTemplateUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFileCreator {
  private static final String NEW_FILE_ACTION = "New File";
  private static final String SEPARATOR = "/";

  /**
   * When non-null, used instead of the project's FileTemplateManager; passing null to the setter
   * restores the project's manager.
   */
  private static FileTemplateManager ourTemplateManager = null;

  public static void setTemplateManager(@Nullable FileTemplateManager templateManager) {
    ourTemplateManager = templateManager;
  }

  public static PsiFile createPhpFileWithContent(@NotNull Project project,
                                                 @NotNull PsiDirectory baseDir,
                                                 @NotNull String filePath,
                                                 @NotNull PsiElement content) {
    PhpDocComment comment = content instanceof PhpNamedElement ? ((PhpNamedElement)content).getDocComment() : null;
    String text = (comment == null ? "" : comment.getText() + "\n") + content.getText();
    return createPhpFile(project, baseDir, filePath, text);
  }

  protected static void addElementWithPhpDoc(@NotNull PsiFile file, @NotNull PhpNamedElement element) {
    PhpDocComment comment = element.getDocComment();
    PsiElement anchor = file.getLastChild();

    if (comment != null) {
      // With a shared parent, the comment and element are adjacent siblings, so the whole range is
      // copied at once. Otherwise each is added after the same anchor, and adding the comment
      // second places it before the element.
      if (comment.getParent() == element.getParent()) {
        file.addRangeAfter(comment, element, anchor);
      }
      else {
        file.addAfter(element, anchor);
        file.addAfter(comment, anchor);
      }
    }
    else {
      file.addAfter(element, anchor);
    }
  }

  public static PsiFile createPhpFile(@NotNull Project project,
                               @NotNull PsiDirectory baseDir,
                               @NotNull String filePath,
                               @NotNull String content) {
    PsiElement element = createFromTemplateDataProvider(project, new FileTemplateDataProvider(filePath, baseDir), NEW_FILE_ACTION, content);
    // Returns null when template creation produces something other than a file.
    return element instanceof PsiFile ? (PsiFile)element : null;
  }

  public static PsiElement createFromTemplateDataProvider(@NotNull Project project,
                                                          @NotNull PhpCreateFileFromTemplateDataProvider dataProvider,
                                                          @NotNull String actionName,
                                                          @NotNull String content) {
    PsiDirectory baseDir = dataProvider.getBaseDirectory();
    String templateName = dataProvider.getTemplateName();
    String filePath = dataProvider.getFilePath();
    Properties properties = dataProvider.getProperties(baseDir);
    // FILE_NAME gets only the last path component, so "src/a/B.php" gives "B.php".
    properties.setProperty("FILE_NAME", PathUtil.getFileName(filePath));
    Ref<PsiElement> fileRef = new Ref<>();
    Ref<IncorrectOperationException> exceptionRef = new Ref<>();
    // Errors are kept in refs instead of being thrown, so they leave the command and write action
    // intact and are rethrown below.
    CommandProcessor.getInstance().executeCommand(project, () -> {
      Runnable run = () -> {
        // Platform separators are turned into "/" first, so "a\b\C.php" on Windows splits into [a,
        // b, C.php].
        List<String> path = StringUtil.split(filePath.replace(File.separator, SEPARATOR), SEPARATOR);
        try {
          String fileName = path.get(path.size() - 1);
          FileTemplateManager fileTemplateManager =
            ourTemplateManager == null ? FileTemplateManager.getInstance(project) : ourTemplateManager;
          // The file is created here without being placed in the target folder; it is added only
          // after the folders exist.
          fileRef.set(PhpFileTemplateUtil.createPhpFileFromInternalTemplate(project, fileTemplateManager, baseDir,
                                                                         templateName, properties, fileName, content));
        }
        catch (IOException e) {
          exceptionRef.set(new IncorrectOperationException(PhpBundle.message("error.template.unable.parse.internal.template", templateName)));
          return;
        }

        // A null result from the template utility counts as a failure, with its own message.
        if (fileRef.isNull()) {
          exceptionRef
            .set(new IncorrectOperationException(PhpBundle.message("error.template.unable.create.from.internal.template", templateName)));
          return;
        }

        PsiDirectory parentDirectory;
        try {
          // Folders are created only after the template succeeded, so a template error leaves no
          // empty folders behind.
          parentDirectory = createDirectory(path, baseDir);
        }
        catch (IncorrectOperationException e) {
          exceptionRef.set(e);
          return;
        }

        try {
          // add returns the copy now placed in the folder, and that copy replaces the template
          // result as the returned element.
          fileRef.set(parentDirectory.add(fileRef.get()));
        }
        catch (IncorrectOperationException e) {
          // The underlying exception is replaced with a message that names the requested path.
          exceptionRef.set(new IncorrectOperationException(PhpBundle.message("error.file.unable.create.selected.directory", filePath)));
        }
      };
      ApplicationManager.getApplication().runWriteAction(run);
    }, actionName, null);

    if (!exceptionRef.isNull()) {
      throw exceptionRef.get();
    }

    return fileRef.get();
  }

  /**
   * Why the path can't name a new file under the directory, or null when it can.
   */
  @Nullable
  public static String isValidFilePath(@NotNull String fullFilePath, @NotNull PsiDirectory baseDirectory) {
    return PhpNewBaseAction.isValidFilePath(fullFilePath, baseDirectory);
  }

  public static PsiDirectory createDirectory(@NotNull List<String> path, @NotNull PsiDirectory baseDirectory) {
    // every segment except the last one (the file name) is a directory
    int pathSize = path.size() - 1;

    for (int i = 0; i < pathSize; i++) {
      String subDirectoryName = path.get(i);
      PsiDirectory subDirectory = baseDirectory.findSubdirectory(subDirectoryName);

      if (subDirectory != null) {
        baseDirectory = subDirectory;
      }
      else {
        baseDirectory = baseDirectory.createSubdirectory(subDirectoryName);
      }
    }

    return baseDirectory;
  }

  private static class FileTemplateDataProvider implements PhpCreateFileFromTemplateDataProvider {

    private final String myFilePath;
    @NotNull private final PsiDirectory myDirectory;

    /**
     * The template name is fixed and the properties start empty; createFromTemplateDataProvider
     * adds FILE_NAME itself.
     */
    private FileTemplateDataProvider(String filePath, @NotNull PsiDirectory directory) {
      myFilePath = filePath;
      myDirectory = directory;
    }

    @NotNull
    @Override
    public String getTemplateName() {
      return "PHP File";
    }

    @NotNull
    @Override
    public String getFilePath() {
      return myFilePath;
    }

    @NotNull
    @Override
    public PsiDirectory getBaseDirectory() {
      return myDirectory;
    }

    @NotNull
    @Override
    public Properties getProperties(@NotNull PsiDirectory directory) {
      // Returns a new object on each call, so the FILE_NAME set by the caller does not carry over
      // between file creations.
      return new Properties();
    }
  }

}
