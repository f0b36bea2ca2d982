/*
 * Turns an unresolved class reference in PHP code into a new file that declares a class, interface
 * or trait. applyFix finds the reference and picks the kind from where it stands. It then gets the
 * name, namespace, path and template from a dialog, or from a mock provider in unit-test mode. The
 * file is built from a template inside one command and write action. When the reference is inside
 * a new-expression, a constructor matching the call's arguments is inserted and imports are
 * resolved. Afterwards, if the created class has a doc comment, the caret is moved onto its
 * marker.
 */
package com.jetbrains.php.lang.inspections.quickfix.createClass;

import com.intellij.codeInsight.CodeInsightUtilCore;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.actions.PhpNewClassDataProvider;
import com.jetbrains.php.actions.PhpNewClassDialog;
import com.jetbrains.php.actions.PhpNewClassMockDataProvider;
import com.jetbrains.php.actions.newClassDataProvider.ClassCreationType;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddMethodDeclarationQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpBaseImportQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpImportClassQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.intentions.generators.PhpConstructorGenerator;
import com.jetbrains.php.lang.intentions.generators.PhpInvalidTemplateException;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.refactoring.PhpFileCreator;
import com.jetbrains.php.roots.PhpDirectoryByPsrProvider;
import com.jetbrains.php.roots.PhpDirectoryProvider;
import com.jetbrains.php.roots.PhpPsrNamespaceRootDetector;
import com.jetbrains.php.templates.PhpFileTemplateUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCreateClassQuickFix extends PhpQuickFixBase {

  /**
   * Used both as the name of the undoable command and as the title of the error dialog.
   */
  static final String ACTION_NAME = "Create New Class QuickFix";
  /**
   * Path separator that file paths are normalized to before splitting, whatever the platform's
   * File.separator is.
   */
  private static final String SEPARATOR = "/";

  public static final String NAME = PhpBundle.message("quickfix.create.class");

  @NotNull
  @Override
  public String getFamilyName() {
    return NAME;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();
    PsiFile currentFile = element.getContainingFile();

    // Looks for the nearest enclosing class reference or PHPDoc type; the fix may be registered on
    // an inner element such as the name identifier.
    PhpReference reference = (PhpReference)PhpPsiUtil.getParentByCondition(element,
                                                                           (psiElement) -> psiElement instanceof ClassReference || psiElement instanceof PhpDocType);
    // An element that is already a class reference overrides the ancestor search result.
    if (element instanceof ClassReference) {
      reference = (PhpReference)element;
    }
    PsiFile psiFile = null;
    if (reference != null) {
      final PhpReference ref = reference;
      NewExpression newExpression = null;
      // A constructor is wanted only for a plain class, so for interfaces and traits newExpression
      // stays null and createClass skips constructor generation, which would throw for those
      // kinds.
      if (!isReferenceToInterface(ref) && !isClassReferenceToTrait(ref)) {
        newExpression = (NewExpression)PhpPsiUtil.getParentByCondition(ref, NewExpression.INSTANCEOF);
      }
      psiFile = separateFile(project, ref, currentFile, newExpression, descriptor);
    }


    // The editor is taken after the file was created and opened, so it is normally the editor of
    // the new file.
    Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();

    if (editor != null) {
      PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
      // Commits pending PSI-driven formatting to the document before the PSI and the caret are
      // read, so text ranges match the document.
      documentManager.doPostponedOperationsAndUnblockDocument(editor.getDocument());

      final PhpClass clazz = (PhpClass)PsiTreeUtil.findChildOfType(psiFile, PhpClass.class, false);
      PhpDocComment docComment = clazz != null ? clazz.getDocComment() : null;

      if (docComment != null) {
        // The fix runs outside a write action (see startInWriteAction), so the caret step is
        // wrapped in its own write command.
        WriteCommandAction.runWriteCommandAction(project, (() -> PhpDocCommentGenerator.tryMoveCaretOnMarker(editor, docComment.getTextRange())));
      }
    }
  }

  @Override
  public boolean startInWriteAction() {
    // False because the modal dialog must be shown before any write; the writes happen later in
    // explicit write actions inside createClassInSeparateFileAndDoFix.
    return false;
  }

  /**
   * Despite the name, only imports are handled here; the constructor is inserted by createClass.
   * Nothing happens without a new-expression, and the import fix is applied only when it finds at
   * least one candidate.
   */
  protected static void createConstructorAndResolveImports(NewExpression newExpression, @NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    if (newExpression != null) {
      PhpBaseImportQuickFix importClassQuickFix = new PhpImportClassQuickFix();
      PhpReference phpReference = PhpBaseImportQuickFix.getReference(descriptor.getPsiElement());
      if (phpReference == null) return;
      if (importClassQuickFix.getCandidates(project, phpReference).size() > 0) {
        importClassQuickFix.applyFix(project, descriptor);
      }
    }
  }

  /**
   * A trait use is a use list nested inside a class, so both ancestors must exist. A top-level
   * "use Foo;" has no enclosing class and counts as a namespace import, not a trait.
   */
  public static boolean isClassReferenceToTrait(final PhpReference reference) {
    boolean isReferenceToTrait = PhpPsiUtil.getParentByCondition(reference, PhpUseList.INSTANCEOF) != null;
    isReferenceToTrait &= (PhpPsiUtil.getParentByCondition(reference, PhpClass.INSTANCEOF) != null);
    return isReferenceToTrait;
  }

  @Nullable
  private PsiFile separateFile(@NotNull Project project,
                               @NotNull PhpReference reference,
                               PsiFile currentFile,
                               @Nullable NewExpression newExpression,
                               ProblemDescriptor descriptor) {
    String namespaceName = reference.getNamespaceName();
    final boolean isReferenceToInterface = isReferenceToInterface(reference);
    final boolean isReferenceToTrait = isClassReferenceToTrait(reference);

    ClassCreationType kindOfTemplate = ClassCreationType.CLASS;
    if (isReferenceToInterface) kindOfTemplate = ClassCreationType.INTERFACE;
    // Checked after the interface test, so trait wins if both conditions hold.
    if (isReferenceToTrait) kindOfTemplate = ClassCreationType.TRAIT;
    // Null means the dialog was cancelled, or no directory was available in test mode; then
    // nothing is created.
    final PhpNewClassDataProvider dialog = getDataProvider(project, reference, kindOfTemplate, currentFile, namespaceName);

    if (dialog != null) {
      FileTemplateManager templateManager = FileTemplateManager.getInstance(project);
      Properties defaultProperties = templateManager.getDefaultProperties();
      String className = dialog.getClassName();
      // These keys feed the file template; NAMESPACE is only set when the user entered a
      // namespace.
      defaultProperties.setProperty("NAME", className);
      String namespaceFieldText = dialog.getNamespaceName();
      if (!namespaceFieldText.isEmpty()) {
        defaultProperties.setProperty("NAMESPACE", namespaceFieldText);
      }

      String filePath= dialog.getFilePath();
      PsiDirectory baseDirectory = dialog.getBaseDirectory();
      PsiFile file = createClassInSeparateFileAndDoFix(project, defaultProperties, filePath, baseDirectory, ACTION_NAME, dialog.getTemplateName(),
                                                       newExpression, descriptor);


      if (file instanceof PhpFile) {
        String createdFileNamespaceName = defaultProperties.getProperty("NAMESPACE");
        // Lets the namespace root detector learn a possible new PSR root from where the file
        // landed and the namespace it declares.
        PhpPsrNamespaceRootDetector.detectNewRootDirectory(project, (PhpFile)file, createdFileNamespaceName);
      }

      return file;
    }
    return null;
  }

  /**
   * Interface when the reference sits in the extends list of an interface, or in any implements
   * list. Example: in "interface A extends B", B is an interface; in "class C extends B", B stays
   * a class; in "class C implements B", B is an interface.
   */
  private static boolean isReferenceToInterface(@NotNull PhpReference reference) {
    boolean firstCase = PhpPsiUtil.getParentByCondition(reference, (element) -> element instanceof PhpClass && ((PhpClass)element).isInterface()) != null;
    firstCase &= PhpPsiUtil.getParentByCondition(reference, (element) -> element instanceof ExtendsList) != null;
    boolean secondCase = PhpPsiUtil.getParentByCondition(reference, (element) -> element instanceof ImplementsList) != null;
    return firstCase || secondCase;
  }

  @Nullable
  protected PhpNewClassDataProvider getDataProvider(@NotNull Project project,
                                                    @NotNull PhpReference reference,
                                                    @NotNull ClassCreationType kindOfTemplate,
                                                    PsiFile currentFile,
                                                    @NotNull String namespaceName) {
    // The namespace field is editable only when the reference's namespace is the global one.
    boolean isEditable = PhpLangUtil.isGlobalNamespaceFQN(namespaceName);
    String namespace = PhpLangUtil.toName(namespaceName);
    // The reference name serves as both class name and default file name.
    String name = reference.getName();
    PsiDirectory currentDirectory = currentFile.getParent();
    PhpDirectoryProvider defaultProvider = PhpDirectoryByPsrProvider.getDefaultProvider();

    // In unit-test mode no UI is shown; a mock provider supplies the same values, but only when
    // the current file has a parent directory.
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      final PhpNewClassDialog dialog = getDialog(project, name, kindOfTemplate, name, currentDirectory, defaultProvider, namespace,
                                                 isEditable);
      // Returns the dialog only on OK; cancelling falls through to null.
      if (dialog.showAndGet()) {
        return dialog;
      }
    }
    else {
      if (currentDirectory != null) {
        return new PhpNewClassMockDataProvider(project, name, namespace, kindOfTemplate, name, defaultProvider, currentDirectory);
      }
    }
    return null;
  }


  /**
   * Same flow as createClassInSeparateFileAndDoFix but without constructor, import resolution or
   * opening the file. The Refs carry the result and any error message out of the lambdas, so the
   * error dialog is shown after the command and write action end. Returns null on failure.
   */
  @Nullable
  public static PsiFile createClassInSeparateFile(@NotNull Project project,
                                                  Properties properties,
                                                  String filePath,
                                                  PsiDirectory baseDirectory,
                                                  String actionName,
                                                  String templateName) {
    final Ref<PsiFile> fileRef = new Ref<>(null);
    final Ref<String> exceptionRef = new Ref<>(null);
    CommandProcessor.getInstance().executeCommand(project, () -> {
      Runnable run = () -> {
        try {
          fileRef.set(createClass(project, filePath, baseDirectory, templateName, null, properties));
        }
        catch (IOException | PhpInvalidTemplateException | IncorrectOperationException e) {
          exceptionRef.set(e.getMessage());
        }
      };
      ApplicationManager.getApplication().runWriteAction(run);
    }, actionName, null);
    if (!exceptionRef.isNull()) {
      Messages.showErrorDialog(exceptionRef.get(), actionName);
      return null;
    }
    return fileRef.get();
  }


  @Nullable
  public static PsiFile createClassInSeparateFileAndDoFix(@NotNull Project project,
                                                          Properties properties,
                                                          String filePath,
                                                          PsiDirectory baseDirectory,
                                                          String actionName,
                                                          String templateName,
                                                          NewExpression newExpression,
                                                          @NotNull ProblemDescriptor descriptor) {
    final Ref<PsiFile> fileRef = new Ref<>(null);
    final Ref<String> exceptionRef = new Ref<>(null);
    CommandProcessor.getInstance().executeCommand(project, () -> {
      Runnable run = () -> {
        try {
          PsiFile file = createClass(project, filePath, baseDirectory, templateName, newExpression, properties);
          // Imports are resolved only after the file exists, so the import fix can find the new
          // class as a candidate.
          if (file != null) {
            fileRef.set(file);
            createConstructorAndResolveImports(newExpression, project, descriptor);
            PhpCodeUtil.openRelatedFile(project, file);
          }
        }
        catch (IOException | PhpInvalidTemplateException | IncorrectOperationException e) {
          exceptionRef.set(e.getMessage());
        }
      };
      ApplicationManager.getApplication().runWriteAction(run);
    }, actionName, null);
    if (!exceptionRef.isNull()) {
      Messages.showErrorDialog(exceptionRef.get(), actionName);
      return null;
    }
    return fileRef.get();
  }

  @Nullable
  private static PsiFile createClass(@NotNull Project project,
                                     @NotNull String filePath,
                                     @NotNull PsiDirectory baseDirectory,
                                     @NotNull String templateName,
                                     @Nullable NewExpression newExpression,
                                     @NotNull Properties properties) throws IOException, PhpInvalidTemplateException, IncorrectOperationException {
    // Normalizes separators and splits the path, e.g. "src\Foo\Bar.php" on Windows becomes ["src",
    // "Foo", "Bar.php"] and the file name is "Bar.php". The path needs at least one segment.
    List<String> path = StringUtil.split(filePath.replace(File.separator, SEPARATOR), SEPARATOR);
    String fileName = path.get(path.size() - 1);

    // The file is first built in memory from the template; it reaches the project only through
    // dir.add below.
    PsiFile psiFile = PhpFileTemplateUtil.createPhpFileFromInternalTemplate(project, baseDirectory, templateName, properties, fileName);
    if (psiFile == null) {
      throw new IncorrectOperationException(PhpBundle.message("error.template.unable.create.from.internal.template", templateName));
    }

    PhpClass phpClass = PsiTreeUtil.findChildOfType(psiFile, PhpClass.class, false);
    if (newExpression != null) {
      // A constructor is only possible in a real class, so a template that yields no class, an
      // interface or a trait aborts with an error.
      if (phpClass == null || phpClass.isInterface() || phpClass.isTrait()) {
        throw new IncorrectOperationException(PhpBundle.message("quickfix.failed.to.create.class", properties.getProperty("NAME")));
      }
      Pair<PhpDocComment, Method> commentMethodPair = PhpCreateClassQuickFix.createConstructor(project, phpClass, newExpression);
      PsiElement insertedMethod = PhpCodeEditUtil.insertClassMemberWithPhpDoc(phpClass, commentMethodPair.second, commentMethodPair.first);
      // Runs postponed formatting on the inserted constructor before the file is copied into the
      // directory.
      CodeInsightUtilCore.forcePsiPostprocessAndRestoreElement(insertedMethod);
    }
    // The target directory is derived from the split path under the base directory.
    PsiDirectory dir = PhpFileCreator.createDirectory(path, baseDirectory);
    // add returns the element placed in the directory, which is what callers must use rather than
    // the in-memory psiFile.
    PsiElement newFile = dir.add(psiFile);
    return newFile instanceof PsiFile ? (PsiFile)newFile : null;
  }

  @NotNull
  private static PhpNewClassDialog getDialog(@NotNull Project project,
                                             @Nullable final String className,
                                             @NotNull final ClassCreationType kindOfTemplate,
                                             @Nullable final String fileName,
                                             @Nullable final PsiDirectory baseDirectory,
                                             @NotNull final PhpDirectoryProvider defaultProvider,
                                             final String namespaceName,
                                             final boolean isEditable) {
    // Dialog variant in which the template and class name are fixed and focus goes to the file
    // name field. The namespace field follows isEditable, and the directory choices come from the
    // PSR-based provider.
    final PhpNewClassDialog dialog = new PhpNewClassDialog(project, baseDirectory) {
      @Nullable
      @Override
      public JComponent getPreferredFocusedComponent() {
        return myFileNameTextField;
      }

      @Override
      protected void init() {
        super.init();
        myTemplateComboBox.setEnabled(false);
        myNameTextField.setEnabled(false);
        // Pre-fills the fields after the base setup; the template and name fields stay disabled,
        // so only file name, namespace and directory can change.
        setData(className, kindOfTemplate, fileName, namespaceName);
        myNamespaceCombobox.setEnabled(isEditable);
        myDirectoryCombobox.setDirectoryProvider(defaultProvider);
      }
    };
    return dialog;
  }


  public static Pair<PhpDocComment, Method> createConstructor(Project project, @NotNull PhpClass myClass, NewExpression newExpression) throws PhpInvalidTemplateException {
    // Fills the "PHP Constructor" code template with the class name and the parameters derived
    // from the new-expression's arguments.
    String constructorTemplate = PhpCodeUtil.getCodeTemplate("PHP Constructor", getConstructorAttributes(newExpression, myClass.getName()), project);
    // collapse runs of blank lines left by empty template attributes
    constructorTemplate = constructorTemplate.replaceAll("(\\s*\\n)+", "\n");
    // Builds the doc comment and method PSI from the rendered text; the caller inserts them into
    // the class.
    return PhpConstructorGenerator.createConstructorFromTemplate(project, myClass.isInterface(), constructorTemplate);
  }

  /**
   * Builds the values for the constructor template; BODY and THROWS_DOC are left empty, which is
   * why blank lines are collapsed afterwards.
   */
  private static Properties getConstructorAttributes(NewExpression newExpression, String name) {
    Properties properties = new Properties();
    properties.setProperty("CLASS_NAME", name);
    String parameterList = PhpAddMethodDeclarationQuickFix.makeParameterList(newExpression);
    String parameterDocumentation = PhpAddMethodDeclarationQuickFix.getParameterDoc(newExpression);
    // Drops the first and last character of the generated list, so a list such as "($a, $b)"
    // yields "$a, $b". The list must be at least two characters long.
    properties.setProperty("PARAM_LIST", parameterList.substring(1,parameterList.length() - 1));
    properties.setProperty("BODY", "");
    properties.setProperty("PARAM_DOC", parameterDocumentation);
    properties.setProperty("THROWS_DOC", "");
    return properties;
  }
}
