/*
 * Base for IDE actions that create a PHP file from a file template and then open it.
 * actionPerformed reads the view, project, target directory, current file and editor from the data
 * context and passes them to invoke. invoke asks the subclass for a data provider, creates the
 * file through createFile, navigates to it, and then either starts a live template or moves the
 * caret into the new class's doc comment. update shows the action only when there is a project and
 * an IDE view with at least one directory. isValidFilePath is a static check on a typed relative
 * path that returns a localized message, or null when the path is acceptable.
 */
package com.jetbrains.php.actions;

import com.intellij.ide.IdeView;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.actions.CreateFromTemplateActionBase;
import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsActions;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.PathUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.inspections.quickfix.createClass.PhpCreateClassQuickFix;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.roots.PhpPsrNamespaceRootDetector;
import com.jetbrains.php.templates.PhpCreateFileFromTemplateDataProvider;

import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpNewBaseAction extends AnAction {

  /**
   * Used only to warn when a created PHP file has no virtual file to open.
   */
  private static final Logger LOG = Logger.getInstance(PhpNewBaseAction.class);

  /**
   * Paths are split on this only after conversion to system-independent form, so Windows
   * backslashes become '/' first.
   */
  private static final String SEPARATOR = "/";

  protected PhpNewBaseAction() {
  }

  protected PhpNewBaseAction(@NotNull @NlsActions.ActionText String actionName, @NotNull @NlsActions.ActionDescription String description, @NotNull Icon icon) {
    super(actionName, description, icon);
  }

  protected PhpNewBaseAction(@NotNull Supplier<String> actionName, @NotNull Supplier<String> description, @NotNull Icon icon) {
    super(actionName, description, icon);
  }

  protected PhpNewBaseAction(@NotNull @NlsActions.ActionText String actionName, @NotNull @NlsActions.ActionDescription String description) {
    // Defaults the icon to the PHP file icon.
    this(actionName, description, PhpIcons.PHP_FILE);
  }

  protected PhpNewBaseAction(@NotNull Supplier<String> actionName, @NotNull Supplier<String> description) {
    this(actionName, description, PhpIcons.PHP_FILE);
  }

  @Override
  public void actionPerformed(@NotNull final AnActionEvent e) {
    DataContext dataContext = e.getDataContext();

    final IdeView view = LangDataKeys.IDE_VIEW.getData(dataContext);
    if (view == null) return;

    Project project = CommonDataKeys.PROJECT.getData(dataContext);
    if (project == null) return;

    PsiDirectory directory = view.getOrChooseDirectory();
    if (directory == null) return;

    PsiFile file = getFile(dataContext);
    Editor editor = CommonDataKeys.EDITOR.getData(dataContext);

    invoke(project, directory, file, view, editor);
  }

  /**
   * Overridable hook; by default it reads the context's PSI file, which may be null.
   */
  public PsiFile getFile(DataContext dataContext) {
    return CommonDataKeys.PSI_FILE.getData(dataContext);
  }

  public void invoke(@NotNull Project project, @NotNull PsiDirectory initialBaseDir, @Nullable PsiFile file, @Nullable IdeView view, @Nullable Editor editor) {
    // The editor-aware overload is tried first because its default returns null, so only
    // subclasses that override it take precedence over the abstract variant.
    PhpCreateFileFromTemplateDataProvider dataProvider = getDataProvider(project, initialBaseDir, file, editor);
    if (dataProvider == null) {
      dataProvider = getDataProvider(project, initialBaseDir, file);
    }
    // A null provider from both variants ends the action before any file is created.
    if (dataProvider == null) return;

    PsiFile createdFile = createFile(project, dataProvider);
    if (createdFile == null) return;
    int offset = getOffset(createdFile);
    String filePath = dataProvider.getFilePath();
    navigateToCreatedFile(project, view, filePath, createdFile, requestFocus(), offset);

    // Runs after navigation because the fallback branch acts on the currently selected text
    // editor.
    startLiveTemplate(project, dataProvider.getTemplateName(), createdFile);
  }

  @Nullable
  protected PsiFile createFile(@NotNull Project project, @NotNull PhpCreateFileFromTemplateDataProvider dataProvider) {
    // Uses a no-op post-creation callback and the action's presentation text as the command name.
    return createFile(project, dataProvider, file -> {
    }, getActionName());
  }

  /**
   * Derives FILE_NAME from the last path segment, so "src/Foo/Bar.php" yields "Bar.php", and
   * delegates creation. For PHP results it passes the NAMESPACE property to the PSR root detector.
   * It returns null when creation fails.
   */
  @Nullable
  public static PsiFile createFile(@NotNull Project project,
                                   @NotNull PhpCreateFileFromTemplateDataProvider dataProvider,
                                   @NotNull Consumer<? super PsiFile> postActionsOnCreatedFileMaker,
                                   @NlsContexts.Command @NotNull String actionName) {
    final PsiDirectory baseDirectory = dataProvider.getBaseDirectory();
    final String templateName = dataProvider.getTemplateName();
    final String filePath = dataProvider.getFilePath();

    final Properties properties = dataProvider.getProperties(baseDirectory);
    String fileName = PathUtil.getFileName(filePath);
    // Set after the provider's properties are built, so it overrides any FILE_NAME the provider
    // supplied.
    properties.setProperty("FILE_NAME", fileName);

    final PsiFile createdFile = PhpCreateClassQuickFix.createClassInSeparateFile(project, properties, filePath, baseDirectory, actionName,
                                                                                 templateName, postActionsOnCreatedFileMaker::accept);
    if (createdFile == null) return null;
    if (createdFile instanceof PhpFile) {
      String namespace = properties.getProperty("NAMESPACE");
      PhpPsrNamespaceRootDetector.detectNewRootDirectory(project, (PhpFile)createdFile, namespace);
    }

    return createdFile;
  }

  /**
   * With a view, the file is only selected there. Without one, only PhpFile results are opened at
   * the given offset. A non-PHP file with no view is neither selected nor opened.
   */
  protected static void navigateToCreatedFile(@NotNull Project project,
                                              @Nullable IdeView view,
                                              @NotNull String filePath,
                                              @NotNull PsiFile createdFile,
                                              boolean requestFocus,
                                              int offset) {
    if (view != null) {
      view.selectElement(createdFile);
    }
    else if (createdFile instanceof PhpFile) {
      VirtualFile vFile = createdFile.getVirtualFile();
      if (vFile == null) {
        LOG.warn("Can not open created file: '" + filePath + "'");
      }
      else {
        PsiNavigationSupport.getInstance().createNavigatable(project, vFile, offset).navigate(requestFocus);
      }
    }
  }

  /**
   * Default offset passed to the navigatable; subclasses override it to place the caret in the new
   * file.
   */
  protected int getOffset(@Nullable PsiFile psiFile) { return -1; }

  /**
   * By default, navigation does not request focus.
   */
  protected boolean requestFocus() { return false; }

  /**
   * Uses the internal template's live-template setting. When it is enabled, the IDE's live
   * template runs on the new file. Otherwise the caret is moved to a marker inside the first
   * class's doc comment in the selected editor, and nothing happens if there is no class, no doc
   * comment or no editor.
   */
  protected static void startLiveTemplate(@NotNull Project project, @NotNull String templateName, @NotNull PsiFile createdFile) {
    FileTemplate template = FileTemplateManager.getInstance(project).findInternalTemplate(templateName);
    if (template != null && template.isLiveTemplateEnabled()) {
      CreateFromTemplateActionBase.startLiveTemplate(createdFile);
    }
    else {
      // Passing false lets the search include the file itself as a candidate, not only its
      // descendants.
      PhpClass phpClass = PsiTreeUtil.findChildOfType(createdFile, PhpClass.class, false);
      PhpDocComment phpDocComment = phpClass != null ? phpClass.getDocComment() : null;
      if (phpDocComment != null) {
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        if (editor != null) {
          WriteCommandAction.runWriteCommandAction(project, () -> PhpDocCommentGenerator.tryMoveCaretOnMarker(editor, phpDocComment.getTextRange()));
        }
      }
    }
  }

  /**
   * Returning null cancels creation in invoke.
   */
  @Nullable
  protected abstract PhpCreateFileFromTemplateDataProvider getDataProvider(@NotNull Project project, @NotNull PsiDirectory directory, @Nullable PsiFile file);

  /**
   * Optional editor-aware variant; its null default makes invoke fall back to the abstract
   * overload.
   */
  @Nullable
  protected PhpCreateFileFromTemplateDataProvider getDataProvider(@NotNull Project project, @NotNull PsiDirectory directory, @Nullable PsiFile file, @Nullable Editor editor) {
    return null;
  }

  @NotNull
  @Nls
  protected String getActionName() {
    // Serves as the command name for the write action that creates the file.
    return getTemplatePresentation().getText();
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    boolean enabled = isAvailable(e.getDataContext());
    Presentation presentation = e.getPresentation();
    presentation.setEnabledAndVisible(enabled);
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
      // update runs on a background thread, so isAvailable only reads values from the data
      // context.
      return ActionUpdateThread.BGT;
  }

  /**
   * Requires a project and an IDE view that shows at least one directory; a view with zero
   * directories disables the action.
   */
  public static boolean isAvailable(final DataContext dataContext) {
    final Project project = CommonDataKeys.PROJECT.getData(dataContext);
    if (project == null) {
      return false;
    }
    final IdeView view = LangDataKeys.IDE_VIEW.getData(dataContext);
    if (view == null || view.getDirectories().length == 0) {
      return false;
    }
    return true;
  }

  @Nullable
  @NlsContexts.DialogMessage
  public static String isValidFilePath(@NotNull String fullFilePath, @NotNull PsiDirectory baseDirectory) {
    String filePath = FileUtil.toSystemIndependentName(fullFilePath);
    if (filePath.isEmpty()) {
      return PhpBundle.message("validation.file.not.valid.name", fullFilePath);
    }

    // StringUtil.split drops empty pieces, so "a//b" gives two segments and "/" gives none, which
    // is rejected below.
    List<String> segments = StringUtil.split(filePath, SEPARATOR);
    if (segments.isEmpty()) {
      return PhpBundle.message("validation.file.not.valid.name", fullFilePath);
    }
    for (int i = 0; i < segments.size(); i++) {
      String segment = segments.get(i);
      if (!PhpNameUtil.isValidFileName(segment)) {
        return PhpBundle.message("validation.file.not.valid.name", fullFilePath);
      }
    }

    VirtualFile baseDirectoryFile = baseDirectory.getVirtualFile();
    // The leading '/' is trimmed, so "/src/A.php" and "src/A.php" are both looked up relative to
    // the base directory.
    VirtualFile fileByRelativePath = baseDirectoryFile.findFileByRelativePath(PhpNameUtil.trimStart(filePath, '/'));
    if (fileByRelativePath != null) {
      return PhpBundle.message("validation.file.already.exists", fullFilePath);
    }

    return null;
  }

  @Override
  public boolean isDumbAware() {
    return true;
  }
}
