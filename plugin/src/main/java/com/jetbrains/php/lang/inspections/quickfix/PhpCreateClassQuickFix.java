/*
 * Provides a quick fix that creates a missing PHP class named by a reference, either inside the
 * current file's namespace or in a new file built from the "PHP Class" file template. applyFix
 * defers the work to a later event-queue run, resolves the reference, and hands it to thisFile or
 * separateFile depending on the flag given at construction. separateFile shows a preset new-class
 * dialog and passes its answers to createClassInSeparateFile, which creates the file and any
 * missing subdirectories in a write action. Once a valid class exists, a constructor matching the
 * arguments of an enclosing new expression is added, the editor navigates to the class, and the
 * import quick fix runs if it has candidates.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.EditorTextField;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.actions.PhpNewClassDialog;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.intentions.generators.PhpConstructorGenerator;
import com.jetbrains.php.lang.intentions.generators.PhpInvalidTemplateException;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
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
  static final String templateName = "PHP Class";
  /**
   * Used both as the undoable command name for the separate-file creation and as the title of its
   * error dialog.
   */
  static final String ACTION_NAME = "Create New Class QuickFix";
  private static final String SEPARATOR = "/";
  public static final String NAME = PhpBundle.message("quickfix.create.class");
  /**
   * Chooses between creating the class in the current file and in a new file; it also adds the "
   * in current file" suffix to the fix name so the two variants can be told apart.
   */
  private final boolean myCreateAsInner;

  public PhpCreateClassQuickFix(boolean createAsInner) {
    myCreateAsInner = createAsInner;
  }

  @Override
  @Nls
  @NotNull
  public String getName() {
    String s = NAME + (myCreateAsInner ? " in current file" : "");
    if (s == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/inspections/quickfix/PhpCreateClassQuickFix", "getName"));
    } else {
      return s;
    }
  }

  @NotNull
  public String getFamilyName() {
    String s = NAME;
    if (s == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/inspections/quickfix/PhpCreateClassQuickFix", "getFamilyName"));
    } else {
      return s;
    }
  }

  public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
    if (project == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "project", "com/jetbrains/php/lang/inspections/quickfix/PhpCreateClassQuickFix", "applyFix"));
    } else if (descriptor == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "descriptor", "com/jetbrains/php/lang/inspections/quickfix/PhpCreateClassQuickFix", "applyFix"));
    } else {
      // The whole fix runs later on the application's event queue rather than inside applyFix, so
      // dialogs and write commands below happen after the caller returns.
      Runnable runnable = new Runnable() {
        public void run() {
          final PsiElement psiElement = descriptor.getPsiElement();
          final PsiFile containingFile = psiElement.getContainingFile();
          // Looks upward for the nearest class reference or PHPDoc type, so the fix also works
          // when the problem element sits inside a type written in a doc comment.
          PhpReference classReference = PhpPsiUtil.getParentByCondition(psiElement, new Condition<PsiElement>() {
            public boolean value(PsiElement element) {
              return element instanceof ClassReference || element instanceof PhpDocType;
            }
          });
          // When the problem element is itself a class reference it is used directly, overriding
          // whatever the ancestor search found.
          if (psiElement instanceof ClassReference) {
            classReference = (ClassReference) psiElement;
          }

          if (classReference != null) {
            final PhpClass resultClass;
            if (myCreateAsInner) {
              resultClass = PhpCreateClassQuickFix.thisFile(project, classReference);
            } else {
              resultClass = PhpCreateClassQuickFix.separateFile(project, classReference, containingFile);
            }

            // Null means the user cancelled, creation failed or nothing was inserted; an invalid
            // element is skipped too, so neither constructor generation nor navigation touches a
            // stale class.
            if (resultClass != null && resultClass.isValid()) {
              // Only a reference used as new Foo(...) has call arguments to mirror; for other uses
              // this stays null and no constructor is generated.
              final NewExpression newExpression = PhpPsiUtil.getParentByCondition(classReference, NewExpression.INSTANCEOF);

              // Add a constructor matching the arguments of the "new" expression
              (new WriteCommandAction.Simple(project, "Create inner class " + resultClass.getName(), new PsiFile[0]) {
                @Override
                protected void run() throws Throwable {
                  if (newExpression != null) {
                    Pair<PhpDocComment, Method> commentMethodPair = PhpCreateClassQuickFix.createConstructor(project, resultClass, newExpression);
                    PhpCodeEditUtil.insertClassMemberWithPhpDoc(resultClass, commentMethodPair.second, commentMethodPair.first);
                  }
                }
              }).execute();
              // Navigation happens between the two commands, after the constructor is in place, so
              // the editor opens on the finished class.
              resultClass.navigate(true);

              (new WriteCommandAction.Simple(project, "Create inner class " + resultClass.getName(), new PsiFile[0]) {
                @Override
                protected void run() throws Throwable {
                  PhpImportClassQuickFix importClassQuickFix = PhpImportClassQuickFix.INSTANCE;
                  PhpReference reference = PhpBaseImportQuickFix.getReference(descriptor.getPsiElement());
                  // The import fix is applied only when it finds at least one candidate for the
                  // reference, so no import is attempted for names that still cannot be matched.
                  if (reference != null && importClassQuickFix.getCandidates(project, reference).size() > 0) {
                    importClassQuickFix.applyFix(project, descriptor);
                  }
                }
              }).execute();
            }
          }
        }
      };
      ApplicationManager.getApplication().invokeLater(runnable);
    }
  }

  /**
   * Builds the class from the reference text and inserts it only when the enclosing scope is a
   * namespace with a statement group; for a plain file scope nothing is added and null is
   * returned.
   */
  private static PhpClass thisFile(@NotNull final Project project, PhpReference classReference) {
    if (project == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "project", "com/jetbrains/php/lang/inspections/quickfix/PhpCreateClassQuickFix", "thisFile"));
    } else {
      // The nearest file or namespace ancestor of the reference marks where the new class would
      // go.
      final PhpPsiElement scope = PhpPsiUtil.getParentByCondition(classReference, new Condition<PsiElement>() {
        public boolean value(PsiElement el) {
          return el instanceof PhpFile || el instanceof PhpNamespace;
        }
      });
      if (scope != null) {
        final Ref<PhpPsiElement> scopeRef = new Ref();
        scopeRef.set(scope);
        final Ref<PhpClass> insertedRef = new Ref<PhpClass>();

        // The class is built from the reference text as written, so for a reference Foo the parsed
        // text is "class Foo {}"; this element is only a template until it is added to the tree.
        final PhpClass aClass = PhpPsiElementFactory.createFromText(project, PhpClass.class, "class " + classReference.getText() + " {}");
        if (aClass != null) {

          (new WriteCommandAction.Simple(project, "Create inner class" + aClass.getName(), new PsiFile[0]) {
            protected void run() throws Throwable {
              PhpPsiElement scope = scopeRef.get();
              if (scope instanceof PhpNamespace) {
                GroupStatement groupStatement = ((PhpNamespace) scope).getStatements();
                if (groupStatement != null) {
                  PsiElement firstChild = groupStatement.getFirstChild();
                  // Inserting before the first child puts the class at the top of the namespace
                  // body; addBefore returns the copy actually placed in the tree, which is what
                  // callers receive.
                  insertedRef.set((PhpClass) groupStatement.addBefore(aClass, firstChild));
                }
              }
            }
          }).execute();
          // The inserted copy is returned, or null when no insertion happened.
          return insertedRef.get();
        }
      }
      return null;
    }
  }

  private static PhpClass separateFile(@NotNull final Project project, @NotNull PhpReference classReference, PsiFile containingFile) {
    if (project == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "project", "com/jetbrains/php/lang/inspections/quickfix/PhpCreateClassQuickFix", "separateFile"));
    } else if (classReference == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "classReference", "com/jetbrains/php/lang/inspections/quickfix/PhpCreateClassQuickFix", "separateFile"));
    } else {
      PhpNewClassDialog dialog = getDialog(project, classReference, containingFile);
      // The enclosing namespace serves only as the default when the reference itself carries no
      // qualifier.
      PhpNamespace namespace = PhpPsiUtil.getParentByCondition(classReference, PhpNamespace.INSTANCEOF);

      EditorTextField namespaceField = dialog.myNamespaceCombobox.getEditorTextField();

      String qualifiedName = classReference.getNamespaceName();
      // A namespace name of a single backslash means the reference is unqualified, so the dialog
      // offers the enclosing namespace and the user may still change it.
      if (qualifiedName.equals("\\")) {
        if (namespace != null) {
          namespaceField.setText(namespace.getName());
        }
      } else {
        // A qualified reference fixes the namespace: the leading and trailing backslashes are
        // removed, e.g. "\App\Models\" becomes "App\Models", and the combo box is disabled so the
        // user cannot change it.
        namespaceField.setText(qualifiedName.substring(1, qualifiedName.length() - 1));
        dialog.myNamespaceCombobox.setEnabled(false);
      }

      // Returns null when the dialog is cancelled; otherwise the dialog's values become template
      // properties.
      if (dialog.showAndGet()) {
        Properties properties = FileTemplateManager.getInstance(project).getDefaultProperties();
        String className = dialog.myNameTextField.getText();
        properties.setProperty("NAME", className);
        String namespaceName = namespaceField.getText();
        // NAMESPACE is set only for a non-empty name, so a class in the global namespace gets no
        // namespace from the template properties.
        if (!namespaceName.isEmpty()) {
          properties.setProperty("NAMESPACE", namespaceName);
        }
        String filePath = dialog.getFilePath();

        // The refs carry the created file and any error out of the runnable, which cannot return a
        // value or throw a checked exception itself.
        final Ref<PsiElement> file = new Ref();
        final Ref<IncorrectOperationException> exceptionRef = new Ref();
        final PsiDirectory baseDir = dialog.getBaseDirectory();
        return createClassInSeparateFile(project, properties, filePath, file, exceptionRef, baseDir, ACTION_NAME);
      } else {
        return null;
      }
    }
  }

  private static PhpClass createClassInSeparateFile(@NotNull final Project project, final Properties properties, final String filePath, final Ref<PsiElement> file, final Ref<IncorrectOperationException> exceptionRef, final PsiDirectory baseDir, String ACTION_NAME) {
    if (project == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "project", "com/jetbrains/php/lang/inspections/quickfix/PhpCreateClassQuickFix", "createClassInSeparateFile"));
    } else {
      CommandProcessor.getInstance().executeCommand(project, new Runnable() {
        public void run() {
          Runnable run = new Runnable() {
            public void run() {
              // Backslashes are turned into slashes before splitting, so "Models\User.php" and
              // "Models/User.php" give the same list ["Models", "User.php"].
              List<String> path = StringUtil.split(filePath.replace("\\", "/"), "/");

              try {
                // The last path segment is the file name; everything before it is a directory path
                // relative to the base directory.
                String fileName = path.get(path.size() - 1);
                file.set(PhpFileTemplateUtil.createPhpFileFromInternalTemplate(project, baseDir, "PHP Class", properties, fileName));
              }
              catch (IOException e1) {
                exceptionRef.set(new IncorrectOperationException(PhpBundle.message("error.template.unable.parse.internal.template", new Object[]{"PHP Class"})));
                return;
              }

              if (file.isNull()) {
                exceptionRef.set(new IncorrectOperationException(PhpBundle.message("error.template.unable.create.from.internal.template", new Object[]{"PHP Class"})));
              } else {
                PsiDirectory parentDirectory = baseDir;

                try {
                  int pathSize = path.size() - 1;

                  // Walks the leading segments, reusing an existing subdirectory or creating it;
                  // for ["Models", "User.php"] pathSize is 1 and only "Models" is looked up or
                  // created under baseDir.
                  for (int i = 0; i < pathSize; ++i) {
                    String subDirectoryName = path.get(i);
                    PsiDirectory subDirectory = parentDirectory.findSubdirectory(subDirectoryName);
                    if (subDirectory != null) {
                      parentDirectory = subDirectory;
                    } else {
                      parentDirectory = parentDirectory.createSubdirectory(subDirectoryName);
                    }
                  }
                }
                catch (IncorrectOperationException e) {
                  exceptionRef.set(e);
                  return;
                }

                try {
                  // The template file is attached to the final directory here; add returns the
                  // element placed in that directory, which replaces the earlier value in the ref.
                  file.set(parentDirectory.add(file.get()));
                }
                catch (IncorrectOperationException e) {
                  exceptionRef.set(new IncorrectOperationException(PhpBundle.message("error.file.unable.create.selected.directory", new Object[]{filePath})));
                }

              }
            }
          };

          // All PSI and file-system changes run as a write action inside the command, so the
          // creation forms one undoable step under ACTION_NAME.
          ApplicationManager.getApplication().runWriteAction(run);
        }
      }, ACTION_NAME, (String) null);
      // Any stored error is shown to the user and turns into a null result, which applyFix treats
      // as nothing created.
      if (!exceptionRef.isNull()) {
        Messages.showErrorDialog(exceptionRef.get().getMessage(), ACTION_NAME);
        return null;
      } else if (file.get() != null) {
        // The class is found by searching the created file's tree, since the template produces a
        // whole file rather than a bare class element.
        return PsiTreeUtil.findChildOfType(file.get(), PhpClass.class, false);
      } else {
        return null;
      }
    }
  }

  @NotNull
  private static PhpNewClassDialog getDialog(@NotNull final Project project, final PhpReference phpReference, PsiFile containingFile) {
    if (project == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "project", "com/jetbrains/php/lang/inspections/quickfix/PhpCreateClassQuickFix", "getDialog"));
    } else {
      // The dialog's starting directory is the directory of the file that holds the reference.
      PhpNewClassDialog dialog = new PhpNewClassDialog(project, containingFile.getParent()) {
        @Nullable
        public JComponent getPreferredFocusedComponent() {
          return this.myFileNameTextField;
        }

        // Turning off auto-update keeps the preset file name from being overwritten while the
        // dialog is open.
        protected boolean isFileNameAutoUpdate() {
          return false;
        }

        protected void init() {
          super.init();
          // The class name comes from the reference name and cannot be edited, so the created
          // class always matches the name that was referenced.
          this.myNameTextField.setText(phpReference.getName());
          this.myTemplateComboBox.setEnabled(false);
          this.myNameTextField.setEnabled(false);
          // The file name field starts with the reference's full text, which may include a
          // namespace qualifier; createClassInSeparateFile treats each separator in the final path
          // as a subdirectory boundary.
          this.myFileNameTextField.setText(phpReference.getText());
        }
      };
      if (dialog == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/inspections/quickfix/PhpCreateClassQuickFix", "getDialog"));
      } else {
        return dialog;
      }
    }
  }

  /**
   * Fills the "PHP Constructor" code template with the attributes derived from the new expression
   * and lets the constructor generator build the doc comment and method from it; the interface
   * flag is passed through to that generator.
   */
  public static Pair<PhpDocComment, Method> createConstructor(Project project, PhpClass myClass, NewExpression newExpression) throws PhpInvalidTemplateException {
    String constructorTemplate = PhpCodeUtil.getCodeTemplate("PHP Constructor", PhpCreateClassQuickFix.getConstructorAttributes(newExpression, myClass.getName()), project);
    return PhpConstructorGenerator.createConstructorFromTemplate(project, myClass.isInterface(), constructorTemplate);
  }

  private static Properties getConstructorAttributes(NewExpression newExpression, String name) {
    Properties properties = new Properties();
    properties.setProperty("CLASS_NAME", name);

    String parameterList;
    // The parameter list is derived from the arguments of the new expression, so a call like new
    // Foo($a, $b) yields parameters matching those two arguments.
    parameterList = ((PhpAddMethodDeclarationQuickFix.makeParameterList(newExpression)));
    String paramsDoc = PhpAddMethodDeclarationQuickFix.getParameterDoc(newExpression);
    // The first and last characters of the list are dropped, so a wrapped list such as "($a, $b)"
    // is stored as "$a, $b" for the template to place itself.
    properties.setProperty("PARAM_LIST", parameterList.substring(1, parameterList.length() - 1));
    // An empty body leaves the generated constructor with no statements.
    properties.setProperty("BODY", "");
    properties.setProperty("PARAM_DOC", paramsDoc);

    return properties;
  }
}
