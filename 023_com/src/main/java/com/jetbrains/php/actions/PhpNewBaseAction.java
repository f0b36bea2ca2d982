/*
 * Implements IDE actions that create a PHP file from a template. actionPerformed takes the IDE
 * view, the project and a target directory from the event's data context. invoke then asks the
 * subclass for a data provider, trying the editor-aware variant first. It creates the file through
 * PhpCreateClassQuickFix, selects or opens it, and then either starts a live template or places
 * the caret in the class PHPDoc. update shows and enables the action only when isAvailable passes,
 * and isValidFilePath lets subclasses check a relative path before anything is created.
 */
package com.jetbrains.php.actions;

import com.intellij.ide.IdeView;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.actions.CreateFromTemplateActionBase;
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
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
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

import java.io.File;
import java.util.List;
import java.util.Properties;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpNewBaseAction extends AnAction {
    private static final Logger LOG = Logger.getInstance(PhpNewBaseAction.class);
    /**
     * Normalized separator for isValidFilePath; on Windows, for example, "a\b.php" becomes
     * "a/b.php" before splitting.
     */
    private static final String SEPARATOR = "/";

    protected PhpNewBaseAction(@NotNull String actionName, @NotNull String description, @NotNull Icon icon) {
        super(actionName, description, icon);
    }

    protected PhpNewBaseAction(@NotNull String actionName, @NotNull String description) {
        // Uses the PHP file icon when no icon is given.
        this(actionName, description, PhpIcons.PHP_FILE);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        final DataContext dataContext = e.getDataContext();
        final IdeView view = LangDataKeys.IDE_VIEW.getData(dataContext);
        // If the view, the project or the directory is missing, the action ends quietly without
        // creating anything.
        if (view == null) {
            return;
        }
        final Project project = CommonDataKeys.PROJECT.getData(dataContext);
        if (project == null) {
            return;
        }
        // The view may return no directory at all, and null ends the action here.
        final PsiDirectory initialBaseDir = view.getOrChooseDirectory();
        if (initialBaseDir == null) {
            return;
        }
        invoke(project, initialBaseDir, getFile(dataContext), view, CommonDataKeys.EDITOR.getData(dataContext));
    }

    /**
     * Subclasses can override this to supply another context file; the default is the PSI file
     * from the data context, which may be null.
     */
    public PsiFile getFile(DataContext dataContext) {
        return CommonDataKeys.PSI_FILE.getData(dataContext);
    }

    /**
     * @deprecated use {@link #invoke(Project, PsiDirectory, PsiFile, IdeView, Editor)}
     */
    @Deprecated
    public void invoke(@NotNull Project project, @NotNull PsiDirectory initialBaseDir, @Nullable PsiFile file, @Nullable IdeView view) {
        // Passes no editor, so an editor-aware getDataProvider override receives null.
        invoke(project, initialBaseDir, file, view, null);
    }

    public void invoke(@NotNull Project project, @NotNull PsiDirectory initialBaseDir, @Nullable PsiFile file, @Nullable IdeView view,
                       @Nullable Editor editor) {
        // The editor-aware provider takes priority; its default returns null, so the abstract
        // directory/file overload is used unless a subclass overrides the editor variant.
        PhpCreateFileFromTemplateDataProvider providerByEditor = getDataProvider(project, initialBaseDir, file, editor);
        final PhpCreateFileFromTemplateDataProvider dataProvider = providerByEditor != null ? providerByEditor : getDataProvider(project, initialBaseDir, file);
        // A null provider from both overloads (for example a dialog cancelled in a subclass) stops
        // before any file is created.
        if (dataProvider == null) {
            return;
        }
        PsiFile createdFile = createFile(project, dataProvider);
        if (createdFile == null) {
            return;
        }
        // Navigation runs before the template step, because the PHPDoc branch of startLiveTemplate
        // works on whichever text editor is selected at that moment.
        navigateToCreatedFile(project, view, dataProvider.getFilePath(), createdFile);
        startLiveTemplate(project, dataProvider.getTemplateName(), createdFile);
    }

    @Nullable
    protected PsiFile createFile(@NotNull final Project project, @NotNull final PhpCreateFileFromTemplateDataProvider dataProvider) {
        final PsiDirectory baseDir = dataProvider.getBaseDirectory();
        final String templateName = dataProvider.getTemplateName();
        String filePath = dataProvider.getFilePath();
        final Properties properties = dataProvider.getProperties(baseDir);
        // The file name attribute is the last path segment, so "Foo/Bar.php" sets it to "Bar.php"
        // while the full path is still passed on for creation.
        properties.setProperty(FileTemplate.ATTRIBUTE_FILE_NAME, PathUtil.getFileName(filePath));
        // The action's presentation text is passed along with the template name; a null result
        // ends creation here.
        PsiFile createdFile = PhpCreateClassQuickFix.createClassInSeparateFile(project, properties, filePath, baseDir, getActionName(), templateName);
        if (createdFile == null) {
            return null;
        }
        if (createdFile instanceof PhpFile) {
            // Only PHP results get PSR namespace root detection, using the provider's NAMESPACE
            // property, which may be null if the provider set none.
            PhpPsrNamespaceRootDetector.detectNewRootDirectory(project, (PhpFile)createdFile, properties.getProperty("NAMESPACE"));
        }
        return createdFile;
    }

    protected static void navigateToCreatedFile(@NotNull final Project project, @Nullable final IdeView view,
                                                @NotNull final String filePath, @NotNull final PsiFile createdFile) {
        // With a view, the new file is only selected there. Without one, a PHP file is opened
        // without taking focus, and a non-PHP file is neither selected nor opened.
        if (view != null) {
            view.selectElement(createdFile);
        } else if (createdFile instanceof PhpFile) {
            final VirtualFile virtualFile = createdFile.getVirtualFile();
            if (virtualFile == null) {
                LOG.warn("Can not open created file: '" + filePath + "'");
            } else {
                new OpenFileDescriptor(project, virtualFile).navigate(false);
            }
        }
    }

    /**
     * Starts live template only if it's enabled, otherwise moves the caret to the marker in the PHPDoc block of the created class, if there is one.
     *
     * @param project      Project
     * @param templateName Template name
     * @param createdFile  Created file
     */
    protected static void startLiveTemplate(@NotNull final Project project, @NotNull final String templateName, @NotNull final PsiFile createdFile) {
        // Only internal templates are searched, so a template that is not found falls through to
        // the caret-placement branch.
        FileTemplate template = FileTemplateManager.getInstance(project).findInternalTemplate(templateName);
        if (template != null && template.isLiveTemplateEnabled()) {
            CreateFromTemplateActionBase.startLiveTemplate(createdFile);
        } else {
            // With strict set to false, the file itself may match; the first PhpClass found
            // supplies the doc comment.
            PhpClass clazz = PsiTreeUtil.findChildOfType(createdFile, PhpClass.class, false);
            PhpDocComment docComment = clazz != null ? clazz.getDocComment() : null;
            if (docComment != null) {
                // The caret is moved in the currently selected text editor, which may not be the
                // new file if navigation did not open it.
                final Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
                if (editor != null) {
                    // The caret move runs inside a write command on the project, limited to the
                    // doc comment's text range.
                    WriteCommandAction.runWriteCommandAction(project,
                            () -> PhpDocCommentGenerator.tryMoveCaretOnMarker(editor, docComment.getTextRange()));
                }
            }
        }
    }

    @Nullable
    protected abstract PhpCreateFileFromTemplateDataProvider getDataProvider(@NotNull Project project, @NotNull PsiDirectory dir, @Nullable PsiFile file);

    @Nullable
    protected PhpCreateFileFromTemplateDataProvider getDataProvider(@NotNull Project project, @NotNull PsiDirectory directory, @Nullable PsiFile file,
                                                                    @Nullable Editor editor) {
        // A default hook that returns null, so invoke falls back to the abstract overload.
        return null;
    }

    @NotNull
    private String getActionName() {
        // This is the text given to the AnAction constructor as actionName.
        String text = getTemplatePresentation().getText();
        return text;
    }

    @Override
    public void update(AnActionEvent e) {
        // Visibility and enablement are set together, so an unavailable action is hidden rather
        // than greyed out.
        final boolean enabled = isAvailable(e.getDataContext());
        final Presentation presentation = e.getPresentation();
        presentation.setVisible(enabled);
        presentation.setEnabled(enabled);
    }

    public static boolean isAvailable(final DataContext dataContext) {
        final Project project = CommonDataKeys.PROJECT.getData(dataContext);
        if (project == null) {
            return false;
        }

        // The action is unavailable while indexes are being built (dumb mode).
        if (DumbService.getInstance(project).isDumb()) {
            return false;
        }

        final IdeView view = LangDataKeys.IDE_VIEW.getData(dataContext);
        // The view must offer at least one directory as a creation target.
        if (view == null || view.getDirectories().length == 0) {
            return false;
        }

        return true;
    }

    /**
     * Checks if entered full file path (relative path with file name) is valid to be created file in baseDirectory.
     *
     * @param fullFilePath  full file path name
     * @param baseDirectory base directory
     * @return error message if full file path is not valid, otherwise null
     */
    @Nullable
    protected static String isValidFilePath(@NotNull String fullFilePath, @NotNull PsiDirectory baseDirectory) {
        // Platform separators are normalized first, so both "a\b.php" and "a/b.php" take the same
        // path below.
        final String filePath = StringUtil.replace(fullFilePath, File.separator, SEPARATOR);
        // Error messages include the input as the user typed it, not the normalized form.
        if (filePath.length() == 0) {
            return PhpBundle.message("validation.file.not.valid.name", fullFilePath);
        }
        final List<String> split = StringUtil.split(filePath, SEPARATOR);
        // Empty segments are skipped by the split, so input made only of separators, such as "/",
        // leaves no segments and is rejected.
        if (split.size() == 0) {
            return PhpBundle.message("validation.file.not.valid.name", fullFilePath);
        }
        // Every segment must be a valid file name; for "src/Foo.php" both "src" and "Foo.php" are
        // checked.
        for (int i = 0; i < split.size(); i++) {
            final String path = split.get(i);
            if (!PhpNameUtil.isValidFileName(path)) {
                return PhpBundle.message("validation.file.not.valid.name", fullFilePath);
            }
        }
        final VirtualFile baseDirectoryFile = baseDirectory.getVirtualFile();
        // Leading slashes are trimmed, so "/Foo.php" is resolved relative to baseDirectory; an
        // existing file or directory at that path is rejected.
        final VirtualFile fileByRelativePath = baseDirectoryFile.findFileByRelativePath(PhpNameUtil.trimStart(filePath, '/'));
        if (fileByRelativePath != null) {
            return PhpBundle.message("validation.file.already.exists", fullFilePath);
        }
        // Null means the path is acceptable.
        return null;
    }
}
