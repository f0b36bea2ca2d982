/*
 * Finds PHP calls whose string or array arguments name callbacks, and reports a class, method,
 * field or function that such a callback does not lead to. For every function or method call, the
 * visitor first tries calls that PhpCallbackFunctionUtil recognizes by position: a class at
 * argument 0 with a member at argument 1, or a function callback at argument 0. If neither
 * matches, it resolves the callee and checks each string or array argument passed to a callable
 * parameter. Reports on string literals for a method, field or function carry a quick fix that
 * creates the missing member or function. The CHECK_EXISTS_CALLBACKS flag, set from the options
 * panel check box, decides whether *_exists calls are examined at all.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCallbackFunctionUtil;
import com.jetbrains.php.lang.PhpCallbackFunctionUtil.PhpCallbackElement;
import com.jetbrains.php.lang.PhpCallbackFunctionUtil.PhpCallbackMemberElement;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddFieldDeclarationQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddMethodDeclarationQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpNameUtil;

import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUndefinedCallbackInspection extends PhpInspection {
  /**
   * Appended to the names inherited from the base method and field fixes, so these fixes read as
   * the base name followed by " from callback".
   */
  private static final String CALLBACK_FIX_SUFFIX = " from callback";
  /**
   * Each fix is a single instance shared by every problem registered through the one-element
   * arrays below.
   */
  public static final LocalQuickFix METHOD_FIX = new PhpAddMethodFromCallbackQuickFix();
  public static final LocalQuickFix FUNCTION_FIX = new PhpAddFunctionFromCallbackQuickFix();
  public static final LocalQuickFix FIELD_FIX = new PhpAddFieldFromCallbackQuickFix();

  private static final LocalQuickFix[] ADD_METHOD_FIXES = {METHOD_FIX};
  private static final LocalQuickFix[] ADD_FUNCTION_FIXES = {FUNCTION_FIX};
  private static final LocalQuickFix[] ADD_FIELD_FIXES = {FIELD_FIX};

  /**
   * Batch (non-on-the-fly) runs use these plain texts instead of the bundle message that includes
   * the class name; #ref is replaced by the platform with the highlighted element's text.
   */
  private static final String UNDEFINED_METHOD_REF  = "Method #ref not found in class";
  private static final String UNDEFINED_FIELD_REF  = "Field #ref not found in class";

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        checkForCallback(reference);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        checkForCallback(reference);
      }

      private void checkForCallback(@NotNull FunctionReference reference) {
        // With the option off (the default), calls recognized as *_exists functions are skipped
        // before any argument is read.
        if (!CHECK_EXISTS_CALLBACKS && PhpCallbackFunctionUtil.isExistsCallbackFunction(reference)) return;

        PsiElement[] arguments = reference.getParameters();

        // Calls handled by position stop here; only otherwise is the callee resolved and its
        // declared parameter types consulted.
        boolean isStandardCallbackFunction = checkStandardCallbackFunction(reference, arguments);
        if (!isStandardCallbackFunction) {
          PsiElement resolve = reference.resolve();
          if (resolve instanceof Function) {
            Parameter[] parameters = ((Function) resolve).getParameters();
            // Pairs parameters and arguments by index up to the shorter list, e.g. 3 parameters
            // and 5 arguments checks indices 0 to 2 only.
            int length = Math.min(parameters.length, arguments.length);
            for (int i = 0; i < length; i++) {
              PsiElement argument = arguments[i];
              if (isCallableParameter(parameters[i], argument)) {
                resolveFunctionCallback(reference, argument);
              }
            }
          }
        }
      }

      // Returns true whenever the call is a known class callback function, even if the class was
      // missing or the member was not checked, so the caller does not check the same call again
      // through its parameters.
      private boolean checkStandardCallbackFunction(@NotNull FunctionReference reference, @NotNull PsiElement[] arguments) {
        if (arguments.length > 0) {
          if (PhpCallbackFunctionUtil.isClassCallbackFunction(reference, 0)) {
            PsiElement classCallback = arguments[0];

            // Empty or null when neither a referenced class nor the expression yields a fully
            // qualified name; the member is then not checked.
            String clazz = resolveClassReference(classCallback);
            if (StringUtil.isEmpty(clazz)) {
              registerClassNotFound(classCallback);
            }
            else if (arguments.length == 2) {
              // Reached only with exactly two arguments; with three or more, the member argument
              // is not checked.
              PsiElement memberCallback = arguments[1];

              if (PhpCallbackFunctionUtil.isMethodCallbackFunction(reference, 1)) {
                if (!hasReferences(memberCallback)) {
                  // The message names the class FQN found above, e.g. the member in a call with
                  // arguments ('Foo', 'bar') is reported against Foo's FQN.
                  registerMethodNotFound(memberCallback, clazz);
                }
              }
              else if (PhpCallbackFunctionUtil.isFieldCallbackFunction(reference, 1)) {
                if (!hasReferences(memberCallback)) {
                  registerFieldNotFound(memberCallback, clazz);
                }
              }
            }

            return true;
          }
          else if (PhpCallbackFunctionUtil.isStandardFunctionCallbackFunction(reference)) {
            // The first argument alone is taken as the callback; further arguments are not
            // inspected here.
            resolveFunctionCallback(reference, arguments[0]);
            return true;
          }
        }
        return false;
      }

      private void resolveFunctionCallback(@NotNull FunctionReference reference, @NotNull PsiElement parameter) {
        // The calling function's name is passed with the argument to build the callback. A member
        // callback (class plus member) is checked for its class first and then its method;
        // anything else is checked as a plain function name.
        PhpCallbackElement callback = PhpCallbackFunctionUtil.constructCallback(reference.getName(), parameter);
        if (callback instanceof PhpCallbackMemberElement) {
          String classFqn = resolveClassReference(((PhpCallbackMemberElement) callback).getClassElement());
          if (StringUtil.isEmpty(classFqn)) {
            registerClassNotFound(((PhpCallbackMemberElement) callback).getClassElement());
          }
          else if (isValidFunctionCallback(callback) && !hasReferences(callback.getCallbackElement())) {
            // Skipped when the callback text is not a valid function name, so only names that
            // could be declared are reported.
            registerMethodNotFound(callback.getCallbackElement(), classFqn);
          }
        }
        else if (isValidFunctionCallback(callback) && !hasReferences(parameter)) {
          // The whole argument, not a part of it, is highlighted, and the add-function fix
          // rebuilds the callback from that literal.
          registerFunctionNotFound(parameter);
        }
      }

      private void registerClassNotFound(@NotNull PsiElement element) {
        // Only string literals are reported; an array or other expression in the class position
        // yields no problem, and this report has no quick fix.
        if (element instanceof StringLiteralExpression) {
          String text = PhpCodeInsightUtil.toString(element);
          holder.registerProblem(element, PhpBundle.message("inspection.undefined.callback.class", text));
        }
      }

      private void registerFunctionNotFound(@NotNull PsiElement element) {
        if (element instanceof StringLiteralExpression) {
          String text = PhpCodeInsightUtil.toString(element);
          holder.registerProblem(element, PhpBundle.message("inspection.undefined.callback.function", text), ADD_FUNCTION_FIXES);
        }
      }

      private void registerMethodNotFound(@NotNull PsiElement element, @Nullable String classFqn) {
        if (element instanceof StringLiteralExpression) {
          String text = PhpCodeInsightUtil.toString(element);
          // A null class name becomes an empty string in the on-the-fly message.
          String message =
            isOnTheFly ? PhpBundle.message("inspection.undefined.callback.method", text, StringUtil.notNullize(classFqn)) : UNDEFINED_METHOD_REF;
          holder.registerProblem(element, message, ADD_METHOD_FIXES);
        }
      }

      private void registerFieldNotFound(@NotNull PsiElement element, @Nullable String classFqn) {
        if (element instanceof StringLiteralExpression) {
          String text = PhpCodeInsightUtil.toString(element);
          String message =
            isOnTheFly ? PhpBundle.message("inspection.undefined.callback.field", text, StringUtil.notNullize(classFqn)) : UNDEFINED_FIELD_REF;
          holder.registerProblem(element, message, ADD_FIELD_FIXES);
        }
      }
    };
    return visitor;
  }

  private static boolean isCallableParameter(@NotNull Parameter parameter, @NotNull PsiElement argument) {
    // Variables, closures and other expressions passed to callable parameters are never inspected;
    // only string and array literals are.
    return (argument instanceof StringLiteralExpression || argument instanceof ArrayCreationExpression)
           && PhpCallbackFunctionUtil.isCallableParameter(parameter);
  }

  private static boolean isValidFunctionCallback(@Nullable PhpCallbackElement callback) {
    return callback != null && PhpNameUtil.isValidFunctionName(callback.getCallbackText());
  }

  private static boolean hasReferences(@NotNull PsiElement callback) {
    // Counts references without resolving them, so an element with any reference at all is taken
    // as defined.
    return callback.getReferences().length != 0;
  }

  @Nullable
  private static String resolveClassReference(@NotNull PsiElement element) {
    // Prefers the FQN of the first class reached through the element's references and falls back
    // to an FQN computed from the expression, which may be null.
    PhpClass referencedClass = PhpCallbackFunctionUtil.getFirstClassByReference(element);
    if (referencedClass != null) return referencedClass.getFQN();

    return PhpCallbackFunctionUtil.getClassFqnByExpression(element);
  }

  /**
   * Reuses the base method-creation logic but rebuilds the callback from the highlighted literal
   * rather than from a method reference.
   */
  private static class PhpAddMethodFromCallbackQuickFix extends PhpAddMethodDeclarationQuickFix {
    @NotNull
    @Override
    public String getName() {
      String name = super.getName() + CALLBACK_FIX_SUFFIX;
      // getName is declared @NotNull, so the concatenated name is asserted non-null before
      // returning.
      assert name != null;
      return name;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      PsiElement element = descriptor.getPsiElement();
      // Null when the highlighted element is not part of a member callback; the fix then does
      // nothing, as it also does when the class does not resolve or the name is empty.
      PhpCallbackMemberElement callback = PhpCallbackFunctionUtil.constructCallbackForMember(element);
      if (callback != null) {
        PhpClass clazz = callback.resolveClassReference();
        String methodName = callback.getCallbackText();
        if (clazz != null && StringUtil.isNotEmpty(methodName)) {
          // The parameter list comes from the callback and the static flag from whether it was
          // written as a static reference.
          buildMethod(project, callback.getCallbackElement(), callback.constructParameterList(), methodName, callback.isStaticRef(), clazz);
        }
      }
    }
  }

  private static class PhpAddFieldFromCallbackQuickFix extends PhpAddFieldDeclarationQuickFix {
    @NotNull
    @Override
    public String getName() {
      String name = super.getName() + CALLBACK_FIX_SUFFIX;
      assert name != null;
      return name;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      PsiElement element = descriptor.getPsiElement();
      PhpCallbackMemberElement callback = PhpCallbackFunctionUtil.constructCallbackForMember(element);
      if (callback != null) {
        PhpClass clazz = callback.resolveClassReference();
        String fieldName = callback.getCallbackText();
        if (clazz != null && StringUtil.isNotEmpty(fieldName)) {
          // The field is declared static when the callback was written as a static reference.
          addFieldToClass(project, clazz, fieldName, callback.isStaticRef());
        }
      }
    }
  }

  /**
   * Creates a plain function from a string callback, inserted into the same file next to the code
   * that names it.
   */
  private static class PhpAddFunctionFromCallbackQuickFix extends PhpQuickFixBase {
    @NotNull
    @Override
    public String getName() {
      return "Add function from callback";
    }

    @NotNull
    @Override
    public String getFamilyName() {
      return "create";
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      PsiElement element = descriptor.getPsiElement();

      PhpCallbackElement callback = PhpCallbackFunctionUtil.constructCallbackFromStringLiteral(element);
      // No callback gives an empty name, which ends the fix before the assert below.
      String functionFqn = callback == null ? "" : callback.getCallbackText();
      if (StringUtil.isNotEmpty(functionFqn)) {
        assert callback != null;
        String functionName = PhpLangUtil.toShortName(functionFqn);
        Function function = constructFunction(project, functionName, callback);

        // The namespace is what is left after trimming the short name off the end, e.g. \App\run
        // with short name run leaves \App\; when that differs from the enclosing namespace, the
        // function is built but never inserted.
        if (isCalledFromTheSameNamespace(element, StringUtil.trimEnd(functionFqn, functionName))) {
          createFunctionInTheSameFile(function, element);
        }
      }
    }

    private static boolean isCalledFromTheSameNamespace(@NotNull PsiElement element, @NotNull String namespace) {
      // Searches strictly above the element for the nearest enclosing namespace.
      PsiElement parentNamespace = PhpPsiUtil.getParentByCondition(element, true, PhpNamespace.INSTANCEOF);
      if (parentNamespace == null) {
        // Outside any namespace only a global name matches: no namespace part at all, or a lone
        // backslash.
        return StringUtil.isEmpty(namespace) || StringUtil.equals(namespace, "\\");
      }
      else {
        String originalNamespace = ((PhpNamespace) parentNamespace).getNamespaceName();
        return PhpLangUtil.equalsClassNames(originalNamespace, namespace);
      }
    }

    private static Function constructFunction(@NotNull Project project, @NotNull String functionName,
                                              @NotNull PhpCallbackElement callback) {
      // Builds source text of the form "function", the name, the parameter list text and an empty
      // body, then parses it into a Function element.
      StringBuilder builder = new StringBuilder("function ");
      builder.append(functionName);
      builder.append(callback.constructParameterList());
      builder.append("{}");

      return PhpPsiElementFactory.createFunction(project, builder.toString());
    }

    private static void createFunctionInTheSameFile(@NotNull Function function, @NotNull PsiElement element) {
      // A null anchor means no enclosing statement was found, and nothing is inserted.
      PsiElement anchor = getElementScope(element);
      if (anchor != null) {
        PsiElement parent = anchor.getParent();
        // The function becomes the anchor's next sibling, so it lands right after the enclosing
        // class, function or statement rather than inside it.
        parent.addAfter(function, anchor);
      }
    }

    @Nullable
    private static PsiElement getElementScope(@NotNull PsiElement element) {
      // The order matters: a callback inside a method finds its class first, so the new function
      // goes after the whole class, not after the method.
      PsiElement parentClass = PhpPsiUtil.getParentByCondition(element, true, PhpClass.INSTANCEOF);
      if (parentClass != null) return parentClass;

      PsiElement parentFunction = PhpPsiUtil.getParentByCondition(element, true, Function.INSTANCEOF);
      if (parentFunction != null) return parentFunction;

      PsiElement controlStatement = PhpPsiUtil.getParentByCondition(element, true, ControlStatement.INSTANCEOF);
      // A control statement such as a loop is preferred over the nearest plain statement, so the
      // function is placed after the whole construct.
      return controlStatement == null ? PhpPsiUtil.getParentByCondition(element, true, Statement.INSTANCEOF) : controlStatement;
    }
  }

  @Override
  public JComponent createOptionsPanel()
  {
    // Each call builds a fresh panel bound to this inspection's current flag.
    return new OptionsPanel().getComponent();
  }

  /**
   * Read by the visitor on every visited call and written by the options panel listener, so a
   * change takes effect for later visits.
   */
  public boolean CHECK_EXISTS_CALLBACKS = false;

  /**
   * Non-static, so the panel reads and writes the enclosing inspection's flag directly.
   */
  public class OptionsPanel {
    private JPanel myOptionsPanel;
    private JCheckBox myCheckExistsCallbacks;

    public OptionsPanel() {
      // Must run before the lines below, because it creates the check box they use.
      setupUI();
      myCheckExistsCallbacks.setSelected(CHECK_EXISTS_CALLBACKS);
      // Listens on the button model and copies every state change straight into the flag.
      myCheckExistsCallbacks.getModel().addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(final ChangeEvent e) {
          CHECK_EXISTS_CALLBACKS = myCheckExistsCallbacks.isSelected();
        }
      });
    }

    public JPanel getComponent() {
      // Returns the same panel as getRootComponent.
      return myOptionsPanel;
    }

    // Builds the panel: the check box in the top-left cell, spacers filling the rest of the grid
    private void setupUI() {
      JPanel panel = new JPanel();
      myOptionsPanel = panel;
      panel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
      JCheckBox box = new JCheckBox();
      myCheckExistsCallbacks = box;
      box.setText("Check callbacks for *_exists functions");
      panel.add(box, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      panel.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
      panel.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    }

    public JComponent getRootComponent() {
      return myOptionsPanel;
    }
  }
}
