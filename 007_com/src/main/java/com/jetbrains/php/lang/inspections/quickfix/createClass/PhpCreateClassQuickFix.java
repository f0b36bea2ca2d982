/*
 * Creates a missing PHP class, interface or trait in a new file, starting from the unresolved
 * reference a problem descriptor points at. applyFix queues the work with invokeLater, finds the
 * class reference and picks the kind: trait for a use list inside a class, interface for an
 * implements list or the extends list of an interface, otherwise class. separateFile takes the
 * name, namespace, file path and directory from a dialog, or from a mock provider in unit test
 * mode. It then runs createClass inside a command and write action. createClass builds the file
 * from an internal template, adds a constructor matching a surrounding new-expression, creates the
 * directories and adds the file, reporting failures through a shared Ref of
 * IncorrectOperationException.
 */
package com.jetbrains.php.lang.inspections.quickfix.createClass;

import com.intellij.codeInsight.CodeInsightUtilCore;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Condition;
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
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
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
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.refactoring.PhpFileCreator;
import com.jetbrains.php.roots.PhpPsrNamespaceRootDetector;
import com.jetbrains.php.templates.PhpFileTemplateUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCreateClassQuickFix extends PhpQuickFixBase {

  /**
   * Used both as the undo command name and as the title of every error dialog shown by the
   * creation methods.
   */
  static final String ACTION_NAME = "Create New Class QuickFix";

  /**
   * createClass turns platform separators into this one before splitting a path, so splitting
   * works the same on every OS.
   */
  private static final String SEPARATOR = "/";
  public static final String NAME = PhpBundle.message("quickfix.create.class");

  @Nls
  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @NotNull
  public String getFamilyName() {
    return NAME;
  }

  /**
   * The queued runnable only runs after this method returns, so postponed document operations in
   * the selected editor are flushed first, before the dialog or any PSI changes happen.
   */
  public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        PsiElement psiElement = descriptor.getPsiElement();
        PsiFile containingFile = psiElement.getContainingFile();
        // Walks up from the reported element to the nearest class reference or PHPDoc type, so a
        // problem reported on a child token still finds its reference.
        PhpReference classReference = (PhpReference)PhpPsiUtil.getParentByCondition(psiElement, new Condition<PsiElement>() {
          public boolean value(PsiElement psiElement) {
            return psiElement instanceof ClassReference || psiElement instanceof PhpDocType;
          }
        });
        // An element that is itself a ClassReference takes precedence over whatever the ancestor
        // search returned.
        if (psiElement instanceof ClassReference) {
          classReference = (ClassReference)psiElement;
        }
        if (classReference != null) {
          NewExpression newExpression = null;
          // Interface and trait references never look for a new-expression, and newExpression
          // stays null for them. A null newExpression later stops createClass from adding a
          // constructor.
          if (!isReferenceToInterface(classReference) && !isClassReferenceToTrait(classReference)) {
            newExpression = (NewExpression)PhpPsiUtil.getParentByCondition(classReference, NewExpression.INSTANCEOF);
          }
          separateFile(project, classReference, containingFile, newExpression, descriptor);
        }
      }
    };
    ApplicationManager.getApplication().invokeLater(runnable);
    Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
    if (editor != null) {
      PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
      documentManager.doPostponedOperationsAndUnblockDocument(editor.getDocument());
    }
  }

  /**
   * Applies the import-class fix to the descriptor's reference only when a new-expression was
   * involved and the import fix reports at least one candidate. No constructor is built here.
   */
  protected static void createConstructorAndResolveImports(NewExpression newExpression, @NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    if (newExpression != null) {
      PhpBaseImportQuickFix importClassQuickFix = new PhpImportClassQuickFix();
      PhpReference phpReference = PhpBaseImportQuickFix.getReference(descriptor.getPsiElement());
      if (phpReference != null) {
        if (importClassQuickFix.getCandidates(project, phpReference).size() > 0) {
          importClassQuickFix.applyFix(project, descriptor);
        }
      }
    }
  }

  /**
   * True only when the reference has both a use-list ancestor and a class ancestor, meaning a use
   * statement inside a class body. A namespace-level use statement has no class ancestor and
   * yields false.
   */
  public static boolean isClassReferenceToTrait(PhpReference classReference) {
    boolean isReferenceToTrait = PhpPsiUtil.getParentByCondition(classReference, PhpUseList.INSTANCEOF) != null;
    isReferenceToTrait &= PhpPsiUtil.getParentByCondition(classReference, PhpClass.INSTANCEOF) != null;
    return isReferenceToTrait;
  }

  /**
   * Returns null when the dialog is cancelled. Otherwise it returns whatever
   * createClassInSeparateFileAndDoFix found in the new file, which may also be null on failure.
   */
  private PhpClass separateFile(@NotNull final Project project,
                                @NotNull PhpReference classReference,
                                PsiFile containingFile,
                                @Nullable NewExpression newExpression,
                                ProblemDescriptor descriptor) {
    PhpNamespace namespace = (PhpNamespace)PhpPsiUtil.getParentByCondition(classReference, PhpNamespace.INSTANCEOF);
    String namespaceName = classReference.getNamespaceName();
    final boolean isReferenceToInterface = isReferenceToInterface(classReference);
    final boolean isReferenceToTrait = isClassReferenceToTrait(classReference);
    ClassCreationType kindOfTemplate = ClassCreationType.CLASS;
    if (isReferenceToInterface) {
      kindOfTemplate = ClassCreationType.INTERFACE;
    }
    // Checked after the interface test, so a reference that matches both cases becomes a trait.
    if (isReferenceToTrait) {
      kindOfTemplate = ClassCreationType.TRAIT;
    }
    PhpNewClassDataProvider dialog = getDataProvider(project, classReference, kindOfTemplate, containingFile, namespace, namespaceName);
    if (dialog != null) {
      FileTemplateManager templateManager = FileTemplateManager.getInstance(project);
      Properties properties = templateManager.getDefaultProperties();
      String name = dialog.getClassName();
      // NAME is always set, while NAMESPACE is only set for a non-empty namespace, so the template
      // sees no namespace for global classes.
      properties.setProperty("NAME", name);

      String namespaceFieldText = dialog.getNamespaceName();
      if (!namespaceFieldText.isEmpty()) {
        properties.setProperty("NAMESPACE", namespaceFieldText);
      }

      final String filePath = dialog.getFilePath();

      // Out-parameters: the write action fills them, and they are read here after the synchronous
      // command returns.
      final Ref<PsiElement> fileRef = new Ref<PsiElement>();
      final Ref<IncorrectOperationException> exceptionRef = new Ref<IncorrectOperationException>();
      final PsiDirectory baseDir = dialog.getBaseDirectory();
      PhpClass createdClass = createClassInSeparateFileAndDoFix(project,
                                                                properties,
                                                                filePath,
                                                                fileRef,
                                                                exceptionRef,
                                                                baseDir,
                                                                ACTION_NAME,
                                                                dialog.getTemplateName(),
                                                                newExpression,
                                                                descriptor);
      PhpFile phpFile = (PhpFile)fileRef.get();
      if (phpFile != null) {
        // Passes the new file and its namespace on so a PSR namespace root can be registered for
        // the directory it landed in.
        PhpPsrNamespaceRootDetector.detectNewRootDirectory(project, phpFile, properties.getProperty("NAMESPACE"));
      }
      return createdClass;
    }
    return null;
  }

  /**
   * Interface when the reference sits both inside an interface and inside an extends list (an
   * interface extending another), or anywhere inside an implements list.
   */
  private static boolean isReferenceToInterface(@NotNull PhpReference classReference) {
    boolean firstCase = PhpPsiUtil.getParentByCondition(classReference, new Condition<PsiElement>() {
      @Override
      public boolean value(PsiElement element) {
        return element instanceof PhpClass && ((PhpClass)element).isInterface();
      }
    }) != null;
    firstCase &= PhpPsiUtil.getParentByCondition(classReference, new Condition<PsiElement>() {
      @Override
      public boolean value(PsiElement element) {
        return element instanceof ExtendsList;
      }
    }) != null;
    boolean secondCase = PhpPsiUtil.getParentByCondition(classReference, new Condition<PsiElement>() {
      @Override
      public boolean value(PsiElement element) {
        return element instanceof ImplementsList;
      }
    }) != null;
    return firstCase || secondCase;
  }

  /**
   * Supplies the creation data. When the reference's namespace name is a single backslash, the
   * prefill comes from the enclosing namespace block (or is empty) and stays editable. A qualified
   * name such as "\Foo\Bar\" becomes "Foo\Bar" and is locked.
   */
  @Nullable
  protected PhpNewClassDataProvider getDataProvider(@NotNull Project project,
                                                    @NotNull PhpReference classReference,
                                                    ClassCreationType kindOfTemplate,
                                                    PsiFile containingFile,
                                                    PhpNamespace namespace,
                                                    String namespaceName) {
    String namespacePrefill;
    boolean isEditable = true;
    if (namespaceName.equals("\\")) {
      if (namespace != null) {
        namespacePrefill = namespace.getName();
      }
      else {
        namespacePrefill = "";
      }
    }
    else {
      // strip the leading and trailing backslash of the qualified namespace
      namespacePrefill = namespaceName.substring(1, namespaceName.length() - 1);
      isEditable = false;
    }
    String filePath = getFilePath(classReference);
    // Tests get a mock provider rooted at the containing file's directory instead of a modal
    // dialog.
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      PhpNewClassDialog dialog = getDialog(project, classReference.getName(), kindOfTemplate, filePath, containingFile, namespacePrefill, isEditable);
      // A cancelled dialog yields null, which makes separateFile do nothing.
      if (dialog.showAndGet()) {
        return dialog;
      }
      else {
        return null;
      }
    }
    else {
      return new PhpNewClassMockDataProvider(classReference.getName(), namespacePrefill, kindOfTemplate, filePath, containingFile.getParent());
    }
  }

  /**
   * Builds the file-name prefill from the reference text. For example, "Foo\Bar" becomes "Foo/Bar"
   * on Unix, so namespace segments turn into subdirectories.
   */
  private static String getFilePath(@NotNull PhpReference classReference) {
    return classReference.getText().replace("\\", File.separator);
  }

  /**
   * Like createClassInSeparateFileAndDoFix but passes no new-expression, so no constructor is
   * added, and it does no import resolution and opens no file. The file is created inside an
   * undoable command and a write action.
   */
  public static PhpClass createClassInSeparateFile(@NotNull final Project project,
                                                   final Properties properties,
                                                   final String filePath,
                                                   final Ref<PsiElement> file,
                                                   final Ref<IncorrectOperationException> exceptionRef,
                                                   final PsiDirectory baseDir,
                                                   final String ACTION_NAME,
                                                   final String templateName) {
    CommandProcessor.getInstance().executeCommand(project, new Runnable() {
      @Override
      public void run() {
        Runnable run = new Runnable() {
          public void run() {
            createClass(filePath, file, project, baseDir, templateName, null, properties, exceptionRef);
          }
        };
        ApplicationManager.getApplication().runWriteAction(run);
      }
    }, ACTION_NAME, null);

    // executeCommand has already run the write action by this point, so exceptionRef holds any
    // failure recorded by createClass.
    if (!exceptionRef.isNull()) {
      Messages.showErrorDialog(exceptionRef.get().getMessage(), ACTION_NAME);
      return null;
    }

    if (file.get() != null) {
      // Returns the first PhpClass in the new file; the non-strict search lets the file root
      // itself be considered.
      return PsiTreeUtil.findChildOfType(file.get(), PhpClass.class, false);
    }
    else {
      return null;
    }
  }

  /**
   * Main creation path for the quick fix. It creates the file with a constructor built from the
   * new-expression, resolves imports only on success, then opens the related file, all in one
   * undoable command.
   */
  public static PhpClass createClassInSeparateFileAndDoFix(@NotNull final Project project,
                                                           final Properties properties,
                                                           final String filePath,
                                                           final Ref<PsiElement> file,
                                                           final Ref<IncorrectOperationException> exceptionRef,
                                                           final PsiDirectory baseDir,
                                                           final String ACTION_NAME,
                                                           final String templateName,
                                                           final NewExpression newExpression,
                                                           @NotNull final ProblemDescriptor descriptor) {
    CommandProcessor.getInstance().executeCommand(project, new Runnable() {
      @Override
      public void run() {
        Runnable run = new Runnable() {
          public void run() {
            PhpClass resultClass = createClass(filePath, file, project, baseDir, templateName, newExpression, properties, exceptionRef);
            if (resultClass != null) {
              PhpCreateClassQuickFix.createConstructorAndResolveImports(newExpression, project, descriptor);
            }
            PhpCodeUtil.openRelatedFile(project, resultClass);
          }
        };
        ApplicationManager.getApplication().runWriteAction(run);
      }
    }, ACTION_NAME, null);

    // Errors recorded during the write action are shown here and turn into a null result.
    if (!exceptionRef.isNull()) {
      Messages.showErrorDialog(exceptionRef.get().getMessage(), ACTION_NAME);
      return null;
    }

    if (file.get() != null) {
      return PsiTreeUtil.findChildOfType(file.get(), PhpClass.class, false);
    }
    else {
      return null;
    }
  }

  /**
   * Builds the class file from the template, optionally adds a constructor, creates the directory
   * chain under baseDir, and adds the file there. Every failure is recorded in exceptionRef
   * instead of thrown.
   */
  private static PhpClass createClass(final String filePath,
                                      final Ref<PsiElement> file,
                                      @NotNull final Project project,
                                      final PsiDirectory baseDir,
                                      final String templateName,
                                      final NewExpression newExpression,
                                      final Properties properties,
                                      final Ref<IncorrectOperationException> exceptionRef) {
    // For example, "Foo/Bar" splits into ["Foo", "Bar"], and the last element is used as the file
    // name.
    List<String> path = StringUtil.split(filePath.replace(File.separator, SEPARATOR), SEPARATOR);
    PsiFile phpFileFromInternalTemplate;
    PhpClass phpClass;
    try {
      String fileName = path.get(path.size() - 1);
      // The template produces a file that does not yet belong to any directory; it is only added
      // to the project further down.
      phpFileFromInternalTemplate = PhpFileTemplateUtil.createPhpFileFromInternalTemplate(project, baseDir, templateName, properties, fileName);
      phpClass = (PhpClass)PsiTreeUtil.findChildOfType(phpFileFromInternalTemplate, PhpClass.class, false);
    }
    catch (IOException e) {
      exceptionRef.set(new IncorrectOperationException(PhpBundle.message("error.template.unable.parse.internal.template", templateName)));
      return null;
    }

    try {
      if (newExpression != null) {
        // A constructor is added only for a real class. An interface, a trait or a template with
        // no class records a failure but still continues to create the file.
        if (phpClass != null && !phpClass.isInterface() && !phpClass.isTrait()) {
          Pair<PhpDocComment, Method> commentMethodPair = createConstructor(project, phpClass, newExpression);
          PsiElement inserted =
            PhpCodeEditUtil.insertClassMemberWithPhpDoc(phpClass, commentMethodPair.second, commentMethodPair.first);
          CodeInsightUtilCore.forcePsiPostprocessAndRestoreElement(inserted);
        }
        else {
          exceptionRef.set(new IncorrectOperationException(PhpBundle.message("quickfix.failed.to.create.class", properties.getProperty("NAME"))));
        }
      }
    }
    catch (PhpInvalidTemplateException e) {
      exceptionRef.set(new IncorrectOperationException(PhpBundle.message("error.template.invalid.internal.template", templateName)));
    }

    // The template file is stored even when constructor creation failed, so the later steps still
    // run.
    file.set(phpFileFromInternalTemplate);
    if (file.isNull()) {
      exceptionRef.set(new IncorrectOperationException(
        PhpBundle.message("error.template.unable.create.from.internal.template", templateName)));
      return null;
    }

    PsiDirectory parentDirectory = baseDir;
    try {
      // A failure while creating the directory chain aborts with that exception unchanged.
      parentDirectory = PhpFileCreator.createDirectory(path, parentDirectory);
    }
    catch (IncorrectOperationException e) {
      exceptionRef.set(e);
      return null;
    }
    try {
      // add returns the element actually placed in the directory, and the Ref is updated so
      // callers search the added file rather than the detached template copy.
      file.set(parentDirectory.add(file.get()));
    }
    catch (IncorrectOperationException e) {
      exceptionRef.set(new IncorrectOperationException(
          PhpBundle.message("error.file.unable.create.selected.directory", filePath)));
    }

    // Any recorded failure, including a constructor failure, is reported here and returns null. A
    // null result then stops import resolution in the calling fix.
    if (!exceptionRef.isNull()) {
      Messages.showErrorDialog(exceptionRef.get().getMessage(), ACTION_NAME);
      return null;
    }

    if (file.get() != null) {
      phpClass = (PhpClass)PsiTreeUtil.findChildOfType(file.get(), PhpClass.class, false);
      return phpClass;
    }
    else {
      return null;
    }
  }

  /**
   * Customises the new-class dialog: kind and class name are fixed to the reference, the namespace
   * field follows isEditable, and the file name is not auto-derived from the name, so the prefill
   * from the reference text is kept.
   */
  @NotNull
  private static PhpNewClassDialog getDialog(@NotNull Project project,
                                             final String name,
                                             final ClassCreationType kindOfTemplate,
                                             final String fileNamePrefill,
                                             PsiFile containingFile,
                                             final String namespaceName,
                                             final boolean isEditable) {
    // Opens the dialog in the directory of the file that holds the reference.
    PhpNewClassDialog dialog = new PhpNewClassDialog(project, containingFile.getParent()) {
      @Nullable
      public JComponent getPreferredFocusedComponent() {
        return myFileNameTextField;
      }

      protected boolean isFileNameAutoUpdate() {
        return false;
      }

      protected void init() {
        super.init();
        myKindComboBox.setEnabled(false);
        myNameTextField.setEnabled(false);
        setData(name, kindOfTemplate, fileNamePrefill, namespaceName);
        myNamespaceTextField.setEnabled(isEditable);
      }
    };
    return dialog;
  }

  /**
   * Fills the "PHP Constructor" code template with parameters taken from the new-expression, then
   * has the constructor generator parse it into a PHPDoc comment and method pair. The generator
   * throws PhpInvalidTemplateException when the template is invalid.
   */
  public static Pair<PhpDocComment, Method> createConstructor(Project project,
                                                              @NotNull PhpClass myClass,
                                                              NewExpression newExpression) throws PhpInvalidTemplateException {
    String constructorTemplate = PhpCodeUtil.getCodeTemplate("PHP Constructor",
                                                             getConstructorAttributes(newExpression, myClass.getName()), project);
    return PhpConstructorGenerator.createConstructorFromTemplate(project, myClass.isInterface(), constructorTemplate);
  }

  private static Properties getConstructorAttributes(NewExpression newExpression, String name) {
    Properties properties = new Properties();
    properties.setProperty("CLASS_NAME", name);
    String makeParameterList = PhpAddMethodDeclarationQuickFix.makeParameterList(newExpression);
    String paramsDoc = PhpAddMethodDeclarationQuickFix.getParameterDoc(newExpression);
    // Drops the first and last character of the text makeParameterList returns, so a returned
    // "($a, $b)" becomes "$a, $b" for the template's parameter slot.
    properties.setProperty("PARAM_LIST", makeParameterList.substring(1, makeParameterList.length() - 1));
    // The constructor body is left empty; only the signature and doc are derived from the call.
    properties.setProperty("BODY", "");
    properties.setProperty("PARAM_DOC", paramsDoc);
    return properties;
  }

}
