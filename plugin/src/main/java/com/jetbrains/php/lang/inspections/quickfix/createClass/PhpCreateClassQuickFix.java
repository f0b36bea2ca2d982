/*
 * Creates a missing PHP class, interface or trait for an unresolved reference and puts it in its
 * own file. applyFix finds the reference and picks the kind from context: an implements list, or
 * an extends list inside an interface, means an interface, and a use list inside a class means a
 * trait. It then gets the name, namespace and path from a dialog, or from a mock provider in
 * unit-test mode. The file is built from a template in a command and write action, with a
 * constructor when the reference sits in a new expression. Finally the new class is imported at
 * the reference, the namespace root is registered and the caret moves into the class doc comment.
 */
package com.jetbrains.php.lang.inspections.quickfix.createClass;

import com.intellij.codeInsight.CodeInsightUtilCore;
import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.Consumer;
import com.intellij.util.EmptyConsumer;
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
import com.jetbrains.php.lang.psi.elements.PhpExpression;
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
   * Paths are normalised to this separator in createClass, so splitting into directory segments
   * works with either platform separator.
   */
  private static final String SEPARATOR = "/";
  /**
   * Shared instance; the fix holds no per-invocation state, so one object can serve every problem
   * descriptor.
   */
  public static final LocalQuickFix INSTANCE = new PhpCreateClassQuickFix();
  /**
   * Same behaviour as INSTANCE, but the subclass carries the LowPriorityAction marker so the fix
   * is ranked lower in the intention list.
   */
  public static final LocalQuickFix LOW_PRIORITY_INSTANCE = new PhpCreateClassLowPriority();

  /**
   * Static so other code can reuse the same localized label that getFamilyName returns.
   */
  @IntentionFamilyName
  public static String getNameText() {
    return PhpBundle.message("quickfix.create.class");
  }

  @Override
  public @NotNull String getFamilyName() {
    return getNameText();
  }

  @Override
  public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
    PsiElement psiElement = descriptor.getPsiElement();
    final PsiFile containingFile = psiElement.getContainingFile();
    // Looks upward for the nearest class reference or PHPDoc type, so the fix also works when the
    // descriptor points at a token inside the reference.
    PhpReference classReference =
      PhpPsiUtil.getParentByCondition(psiElement, element -> element instanceof ClassReference || element instanceof PhpDocType);
    // When the descriptor element is itself a ClassReference it is used directly, overriding
    // whatever the parent search found.
    if (psiElement instanceof ClassReference) {
      classReference = (ClassReference)psiElement;
    }

    PsiFile file = null;
    if (classReference != null) {
      PhpExpression expression = null;
      // Interfaces and traits get no expression, and createClass adds a constructor only for a
      // NewExpression, so no constructor is generated for them.
      if (!isReferenceToInterface(classReference) && !isClassReferenceToTrait(classReference)){
        NewExpression newExpression = PhpPsiUtil.getParentOfClass(classReference, NewExpression.class);
        // Prefers an enclosing new expression; the generic PhpExpression fallback is passed on,
        // but createClass acts on it only if it is a NewExpression.
        expression = newExpression != null ? newExpression : PhpPsiUtil.getParentOfClass(classReference, false, PhpExpression.class);
      }
      // getDataProvider returns null when the dialog is cancelled; separateFile then returns null
      // and file stays null.
      file = separateFile(project, classReference, expression, descriptor, getDataProvider(project, classReference, containingFile));
    }
    // Caret placement happens after creation, in whichever text editor is selected at this point.
    Editor textEditor = FileEditorManager.getInstance(project).getSelectedTextEditor();

    if (textEditor != null) {
      final PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
      // Commits pending PSI changes to the document so the doc comment's text range matches the
      // document text before the caret is moved.
      psiDocumentManager.doPostponedOperationsAndUnblockDocument(textEditor.getDocument());
      // With a null file, or a template that produced no class, nothing is found and the caret
      // step is skipped.
      final PhpClass clazz = PsiTreeUtil.findChildOfType(file, PhpClass.class, false);
      PsiElement clazzDocComment = clazz != null ? clazz.getDocComment() : null;
      if (clazzDocComment != null) {
        TextRange markerRange = clazzDocComment.getTextRange();
        // Moving the caret runs in its own write command because applyFix itself runs outside a
        // write action.
        WriteCommandAction.runWriteCommandAction(project, PhpBundle.message("create.new.class.quickfix"), null,
                                                 () -> PhpDocCommentGenerator.tryMoveCaretOnMarker(textEditor, markerRange));
      }
    }
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
    return new IntentionPreviewInfo.Html(PhpBundle.message("shows.0.dialog", PhpBundle.message("actions.new.php.class.dialog.title")));
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }

  /**
   * Applies the import fix only when the import quick fix reports at least one candidate for the
   * reference.
   */
  protected static void resolveImports(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PhpReference reference = PhpBaseImportQuickFix.getReference(descriptor.getPsiElement());
    if(reference != null) {
      if (PhpImportClassQuickFix.INSTANCE.getCandidates(project, reference).size() > 0) {
        PhpImportClassQuickFix.INSTANCE.applyFix(project, descriptor);
      }
    }
  }

  /**
   * A use list inside a class body is a trait import, so both ancestors are required; a file-level
   * use statement has no enclosing class and is not treated as a trait reference.
   */
  public static boolean isClassReferenceToTrait(PhpReference classReference){
    boolean isReferenceToTrait = PhpPsiUtil.getParentOfClass(classReference, PhpUseList.class) != null;
    isReferenceToTrait &= PhpPsiUtil.getParentOfClass(classReference, PhpClass.class) != null;

    return isReferenceToTrait;
  }

  /**
   * Order matters: the file is created first, then the reference is imported against the new
   * class, then the namespace root is detected from the created file. Returns null when the dialog
   * was cancelled or creation failed.
   */
  @Nullable
  private static PsiFile separateFile(@NotNull final Project project,
                                      @NotNull PhpReference classReference,
                                      @Nullable PhpExpression expression,
                                      @NotNull ProblemDescriptor descriptor,
                                      @Nullable PhpNewClassDataProvider dialog) {
    if (dialog != null) {
      Properties properties = getDefaultDialogProperties(project, dialog);
      String filePath = dialog.getFilePath();
      PsiDirectory baseDir = dialog.getBaseDirectory();

      PsiFile file = createClassInSeparateFileAndDoFix(project, properties, filePath, baseDir, PhpBundle.message(
        "create.new.class.quickfix"),
                                                       dialog.getTemplateName(), expression, descriptor);
      final PhpClass clazz = PsiTreeUtil.findChildOfType(file, PhpClass.class);
      // The import changes the file holding the reference, so it runs only when that file can be
      // written.
      if (CommonRefactoringUtil.checkReadOnlyStatus(classReference)){
        importExpression(classReference, clazz);
      }
      if (file instanceof PhpFile) {
        // NAMESPACE is set only for a non-empty namespace field, so this value can be absent when
        // the class goes into the global namespace.
        PhpPsrNamespaceRootDetector.detectNewRootDirectory(project, (PhpFile)file, properties.getProperty("NAMESPACE"));
      }
      return file;
    }

    return null;
  }

  /**
   * Trait is checked after interface, so if both tests held the trait kind would win; CLASS
   * remains the default when neither holds.
   */
  protected static PhpNewClassDataProvider getDataProvider(@NotNull Project project, @NotNull PhpReference classReference,
                                                           @NotNull PsiFile containingFile) {
    String namespaceName = classReference.getNamespaceName();
    boolean isReferenceToInterface = isReferenceToInterface(classReference);
    boolean isReferenceToTrait = isClassReferenceToTrait(classReference);
    ClassCreationType kindOfTemplate = ClassCreationType.CLASS;
    if (isReferenceToInterface) {
      kindOfTemplate = ClassCreationType.INTERFACE;
    }
    if (isReferenceToTrait) {
      kindOfTemplate = ClassCreationType.TRAIT;
    }
    return getDataProvider(project, classReference, kindOfTemplate, containingFile, namespaceName);
  }

  /**
   * Either argument may be null, for example when no class was found in the new file, and then
   * nothing is imported. The reference is re-resolved inside the write action, and the import runs
   * only when candidates exist.
   */
  private static void importExpression(@Nullable final PhpReference expression, @Nullable final PhpClass clazz) {
    if (expression == null || clazz == null)
      return;
    final Project project = expression.getProject();
    CommandProcessor.getInstance().executeCommand(
              project,
              () -> ApplicationManager.getApplication().runWriteAction((Runnable) () -> {
                PsiReference reference = expression.getReference();
                if (reference instanceof PhpReference) {
                  if (PhpImportClassQuickFix.INSTANCE.getCandidates(project, (PhpReference)reference).size() > 0) {
                    PhpImportClassQuickFix.INSTANCE.applyFix(project, expression, clazz);
                  }
                }
              }), PhpBundle.message("create.new.class.quickfix"), null
    );
  }



  /**
   * Starts from the template manager's default properties and adds NAME always and NAMESPACE only
   * when non-empty. For class User in namespace App\Models this gives NAME=User and
   * NAMESPACE=App\Models, while an empty namespace leaves NAMESPACE unset so the template can tell
   * the two cases apart.
   */
  @NotNull
  public static Properties getDefaultDialogProperties(@NotNull Project project, PhpNewClassDataProvider dialog) {
    FileTemplateManager templateManager = FileTemplateManager.getInstance(project);
    final Properties properties = templateManager.getDefaultProperties();

    @NotNull String name = dialog.getClassName();
    properties.setProperty("NAME", name);

    String namespaceFieldText = dialog.getNamespaceName();
    if (!namespaceFieldText.isEmpty()) {
      properties.setProperty("NAMESPACE", namespaceFieldText);
    }
    return properties;
  }

  /**
   * firstCase covers an interface extending the referenced name; both ancestors are tested
   * separately, so the reference must lie inside some interface and inside some extends list.
   * secondCase treats any reference inside an implements list as an interface.
   */
  private static boolean isReferenceToInterface(@NotNull PhpReference classReference){
    boolean firstCase = PhpPsiUtil.getParentByCondition(classReference, element -> element instanceof PhpClass && ((PhpClass)element).isInterface()) != null;

    firstCase &= PhpPsiUtil.getParentByCondition(classReference, element -> element instanceof ExtendsList) != null;


    boolean secondCase =
      PhpPsiUtil.getParentByCondition(classReference, element -> element instanceof ImplementsList) != null;

    return firstCase || secondCase;
  }

  /**
   * Outside tests, shows the dialog and returns it only when the user confirms, and returns null
   * on cancel. In unit-test mode it returns a mock provider without UI, but only when the
   * containing file has a parent directory; otherwise the result is null. The reference name is
   * used both as class name and as file name prefill.
   */
  @Nullable
  protected static PhpNewClassDataProvider getDataProvider(@NotNull Project project, @NotNull PhpReference classReference,
                                                           @NotNull ClassCreationType kindOfTemplate,
                                                           @NotNull PsiFile containingFile, @NotNull String namespaceName) {
    String namespacePrefill = PhpLangUtil.toName(namespaceName);

    String className = classReference.getName();
    PsiDirectory contextDir = containingFile.getParent();
    PhpDirectoryProvider provider = PhpDirectoryByPsrProvider.getDefaultProvider();
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      PhpNewClassDialog dialog = getDialog(project, className, kindOfTemplate, className, contextDir, provider, namespacePrefill);
      if (dialog.showAndGet()) {
        return dialog;
      }
    }
    else if(contextDir != null) {
      return PhpNewClassMockDataProvider.getMockProvider(project, kindOfTemplate, namespacePrefill, className, className, contextDir, provider);
    }
    return null;
  }

  /**
   * Convenience overload that runs no post-creation action on the created file.
   */
  @Nullable
  public static PsiFile createClassInSeparateFile(@NotNull Project project, @NotNull Properties properties,
                                              @NotNull String filePath, @NotNull PsiDirectory baseDir,
                                              @NotNull @NlsContexts.Command String actionName,
                                              @NotNull String templateName) {
    return createClassInSeparateFile(
      project,
      properties,
      filePath,
      baseDir,
      actionName,
      templateName,
      EmptyConsumer.getInstance()
    );
  }

  /**
   * The Ref holders carry the file or error message out of the lambdas. The consumer runs inside
   * the write action only when a file was created. Errors from IO, the template or PSI are caught
   * there, and the error dialog is shown after the command ends, outside the write action; null is
   * returned then.
   */
  @Nullable
  public static PsiFile createClassInSeparateFile(@NotNull Project project, @NotNull Properties properties,
                                                  @NotNull String filePath, @NotNull PsiDirectory baseDir,
                                                  @NotNull @NlsContexts.Command String actionName,
                                                  @NotNull String templateName,
                                                  @NotNull Consumer<? super PsiFile> postActionsOnCreatedFileMaker) {
    final Ref<PsiFile> fileRef = new Ref<>(null);
    final Ref<@NlsSafe String> exceptionRef = new Ref<>(null);
    CommandProcessor.getInstance().executeCommand(project, () -> {
      Runnable run = () -> {
        try {
          PsiFile file = createClass(project, filePath, baseDir, templateName, null, properties);
          if (file != null) {
            fileRef.set(file);
            postActionsOnCreatedFileMaker.consume(file);
          }
        } catch (IOException | PhpInvalidTemplateException | IncorrectOperationException e) {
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

  /**
   * Differs from createClassInSeparateFile in passing the expression so createClass can add a
   * constructor, and in opening the created file through PhpCodeUtil.openRelatedFile. Errors are
   * reported in a dialog after the command, with a null result.
   */
  @Nullable
  public static PsiFile createClassInSeparateFileAndDoFix(@NotNull Project project, Properties properties, String filePath,
                                                          PsiDirectory baseDir,
                                                          @NlsContexts.Command String actionName,
                                                          String templateName,
                                                          @Nullable final PhpExpression expression,
                                                          @NotNull ProblemDescriptor descriptor) {

    final Ref<PsiFile> fileRef = new Ref<>(null);
    final Ref<@NlsSafe String> exceptionRef = new Ref<>(null);
    CommandProcessor.getInstance().executeCommand(project, () -> {
      Runnable run = () -> {
        try {
          PsiFile file = createClass(project, filePath, baseDir, templateName, expression, properties);
          if (file != null) {
            fileRef.set(file);
            PhpCodeUtil.openRelatedFile(project, file);
          }
        } catch (IOException | PhpInvalidTemplateException | IncorrectOperationException e) {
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

  /**
   * Example path: "src\Models\User.php" on Windows becomes "src/Models/User.php", splits into
   * [src, Models, User.php], and gives fileName User.php. filePath must contain at least one
   * segment, since the last element is read unconditionally.
   */
  @Nullable
  private static PsiFile createClass(@NotNull Project project, @NotNull String filePath, @NotNull PsiDirectory baseDir,
                                     @NotNull String templateName, @Nullable final PhpExpression expression,
                                     @NotNull Properties properties) throws IOException, PhpInvalidTemplateException, IncorrectOperationException {
    List<String> path = StringUtil.split(filePath.replace(File.separator, SEPARATOR), SEPARATOR);
    String fileName = path.get(path.size() - 1);

    PsiFile fileTemplate =
      PhpFileTemplateUtil.createPhpFileFromInternalTemplate(project, baseDir,
                                                            templateName,
                                                            properties,
                                                            fileName);
    // A template that yields no file is reported as IncorrectOperationException, which the callers
    // turn into an error dialog.
    if (fileTemplate == null) {
      throw new IncorrectOperationException(
        PhpBundle.message("error.template.unable.create.from.internal.template", templateName)
      );
    }
    final PhpClass phpClass = PsiTreeUtil.findChildOfType(fileTemplate, PhpClass.class, false);
    // A constructor is needed only for a new expression; if the template produced an interface, a
    // trait or no class, the constructor cannot be placed and creation fails with the class name
    // in the message.
    if (expression instanceof NewExpression) {
      if (phpClass == null || phpClass.isInterface() || phpClass.isTrait()) {
        throw new IncorrectOperationException(
          PhpBundle.message("quickfix.failed.to.create.class", properties.getProperty("NAME"))
        );
      }
      Pair<PhpDocComment, Method> commentMethodPair =
        createConstructor(project, phpClass, (NewExpression)expression);

      PsiElement inserted = PhpCodeEditUtil.insertClassMemberWithPhpDoc(
        phpClass, commentMethodPair.second, commentMethodPair.first
      );

      // Runs pending PSI post-processing, such as formatting, on the inserted constructor before
      // the file is added to a directory.
      CodeInsightUtilCore.forcePsiPostprocessAndRestoreElement(inserted);
    }
    // The constructor is inserted into the template file first, and the finished file is then
    // added under the directory built from the path segments below baseDir.
    PsiDirectory parentDirectory = PhpFileCreator.createDirectory(path, baseDir);
    PsiElement file = parentDirectory.add(fileTemplate);
    // The element returned by add is the one placed in the directory; a non-file result is
    // reported as null.
    return (file instanceof PsiFile) ? ((PsiFile)file) : null;
  }

  /**
   * Anonymous dialog subclass that pre-fills and locks what comes from the reference. The template
   * kind and class name are disabled, the namespace stays editable, the directory combo uses the
   * given provider, and focus starts on the file name field.
   */
  @NotNull
  private static PhpNewClassDialog getDialog(@NotNull final Project project,
                                             @Nullable final String className,
                                             @NotNull final ClassCreationType kindOfTemplate,
                                             @Nullable final String fileName,
                                             @Nullable PsiDirectory contextDir,
                                             @NotNull final PhpDirectoryProvider provider,
                                             String namespaceName) {
    return new PhpNewClassDialog(project, contextDir) {
      @Override
      @Nullable
      public JComponent getPreferredFocusedComponent() {
        return this.myFileNameTextField;
      }

      @Override
      protected void init() {
        super.init();

        myTemplateComboBox.setEnabled(false);
        myNameTextField.setEnabled(false);
        // Data is set after super.init so the values and disabled states apply to components the
        // base init has already built.
        setData(className, kindOfTemplate, fileName, namespaceName);
        myNamespaceCombobox.setEnabled(true);
        myDirectoryCombobox.setDirectoryProvider(provider);
      }

      @Override
      public boolean canInheritSuperClasses() {
        return false;
      }
    };
  }

  /**
   * Fills the "PHP Constructor" code template from the new expression's arguments and builds a doc
   * comment and method pair from it. isInterface is false here because createClass has already
   * rejected interfaces.
   */
  private static Pair<PhpDocComment, Method> createConstructor(Project project, @NotNull PhpClass myClass,
                                                               @NotNull NewExpression newExpression) throws PhpInvalidTemplateException {
    String constructorTemplate = PhpCodeUtil.getCodeTemplate("PHP Constructor",
                                                             getConstructorAttributes(newExpression, myClass.getName()),
                                                             project);
    // Collapses each run of whitespace that ends in newlines into one newline, removing blank
    // lines such as those left by empty PARAM_DOC or THROWS_DOC; "a  \n\n   \nb" becomes "a\nb".
    constructorTemplate = constructorTemplate.replaceAll("(\\s*\\n)+", "\n");
    return PhpConstructorGenerator.createConstructorFromTemplate(project, myClass.isInterface(), constructorTemplate);
  }

  private static Properties getConstructorAttributes(@NotNull NewExpression newExpression, String name) {
    Properties properties = new Properties();
    properties.setProperty("CLASS_NAME", name);
    String makeParameterList = PhpAddMethodDeclarationQuickFix.makeParameterList(newExpression);
    String paramsDoc = PhpAddMethodDeclarationQuickFix.getParameterDoc(newExpression);
    // Drops the first and last characters of the generated list, so a list such as "($a, $b)"
    // becomes "$a, $b" for the template's own parameter slot.
    properties.setProperty("PARAM_LIST", makeParameterList.substring(1, makeParameterList.length() - 1));
    // The body and throws doc are empty, so the generated constructor has no statements and no
    // throws tags.
    properties.setProperty("BODY", "");
    properties.setProperty("PARAM_DOC", paramsDoc);
    properties.setProperty("THROWS_DOC", "");
    return properties;
  }

  /**
   * Only adds the LowPriorityAction marker; all behaviour is inherited.
   */
  private static class PhpCreateClassLowPriority extends PhpCreateClassQuickFix implements LowPriorityAction{

  }
}
