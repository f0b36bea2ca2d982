/*
 * Reports PHP callbacks, passed as string names or array callables, whose class, function, method
 * or field cannot be resolved. A visitor sends every function call and method reference to
 * checkForCallback. Calls that PhpCallbackFunctionUtil recognizes as standard callback functions
 * are checked against their fixed argument positions. For any other call, the resolved function's
 * callable parameters are matched to their arguments and checked through resolveFunctionCallback.
 * Problems are registered only on string literals, with shared quick fixes that generate the
 * missing member or function. The CHECK_EXISTS_CALLBACKS flag, set from the options panel
 * checkbox, is read on every visit.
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
import com.jetbrains.php.lang.psi.elements.PhpModifier;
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
   * Appended by the method and field fixes to their inherited names, so the callback variants read
   * differently from the plain add-declaration fixes.
   */
  private final static String CALLBACK_FIX_SUFFIX = " from callback";

  /**
   * Each fix is one shared instance used by every problem this inspection registers, so no fix may
   * keep per-problem state; applyFix rebuilds everything from the descriptor's element.
   */
  public static final LocalQuickFix METHOD_FIX = new PhpAddMethodFromCallbackQuickFix();
  public static final LocalQuickFix FUNCTION_FIX = new PhpAddFunctionFromCallbackQuickFix();
  public static final LocalQuickFix FIELD_FIX = new PhpAddFieldFromCallbackQuickFix();
  private static final LocalQuickFix[] ADD_METHOD_FIXES = new LocalQuickFix[]{METHOD_FIX};
  private static final LocalQuickFix[] ADD_FUNCTION_FIXES = new LocalQuickFix[]{FUNCTION_FIX};
  private static final LocalQuickFix[] ADD_FIELD_FIXES = new LocalQuickFix[]{FIELD_FIX};

  /**
   * Fixed messages used in batch runs instead of the bundle text; #ref is the problem framework's
   * placeholder for the highlighted element's text.
   */
  private static final String UNDEFINED_METHOD_REF = "Method #ref not found in class";
  private static final String UNDEFINED_FIELD_REF = "Field #ref not found in class";

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        checkForCallback(reference);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        checkForCallback(reference);
      }

      private void checkForCallback(@NotNull final FunctionReference reference) {
        // With the option off, calls accepted by isExistsCallbackFunction are skipped entirely;
        // turning it on lets them go through the same checks as any other call.
        if (!CHECK_EXISTS_CALLBACKS && PhpCallbackFunctionUtil.isExistsCallbackFunction(reference)) {
          return;
        }

        PsiElement[] arguments = reference.getParameters();
        // A true result means the call was handled as a standard callback function, even if
        // nothing was reported, and the generic parameter scan below is skipped so no argument is
        // reported twice.
        boolean isStandardCallbackFunction = checkStandardCallbackFunction(reference, arguments);
        if (!isStandardCallbackFunction) {
          PsiElement resolve = reference.resolve();
          if (resolve instanceof Function) {
            Parameter[] parameters = ((Function)resolve).getParameters();
            // Only positions present on both sides are compared; e.g. a function declaring 3
            // parameters called with 1 argument checks index 0 only, and extra arguments beyond
            // the declared parameters are ignored.
            int length = Math.min(parameters.length, arguments.length);
            for (int i = 0; i < length; ++i) {
              PsiElement argument = arguments[i];
              // Arguments are checked only when the parameter is callable and the argument is a
              // string or array literal; variables and other expressions are never inspected here.
              if (isCallableParameter(parameters[i], argument)) {
                resolveFunctionCallback(reference, argument);
              }
            }
          }
        }
      }

      // Handles calls whose first argument is a class callback (with an optional member name as
      // second argument) or a plain function callback, and returns whether either case applied.
      private boolean checkStandardCallbackFunction(@NotNull final FunctionReference reference, @NotNull final PsiElement[] arguments) {
        if (arguments.length > 0) {
          if (PhpCallbackFunctionUtil.isClassCallbackFunction(reference, 0)) {
            PsiElement classCallback = arguments[0];
            String clazz = resolveClassReference(classCallback);
            // An empty or null class name means the class could not be resolved; it is reported
            // and the member argument is then not examined.
            if (StringUtil.isEmpty(clazz)) {
              registerClassNotFound(classCallback);
            }
            else if (arguments.length == 2) {
              PsiElement memberCallback = arguments[1];
              if (PhpCallbackFunctionUtil.isMethodCallbackFunction(reference, 1)) {
                // A literal with any attached reference counts as resolved; only one with no
                // reference at all is reported as missing.
                if (!hasReferences(memberCallback)) {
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
          // Here the first argument alone is treated as the callback and goes through the same
          // path as callable parameters of user functions.
          if (PhpCallbackFunctionUtil.isStandardFunctionCallbackFunction(reference)) {
            resolveFunctionCallback(reference, arguments[0]);
            return true;
          }
        }
        return false;
      }

      // Builds a callback model from the called function's name and the argument; member callbacks
      // have their class checked first, then the member name, while plain callbacks are checked as
      // function names.
      private void resolveFunctionCallback(@NotNull final FunctionReference reference, @NotNull final PsiElement parameter) {
        PhpCallbackFunctionUtil.PhpCallbackElement callback = PhpCallbackFunctionUtil.constructCallback(reference.getName(), parameter);
        if (callback instanceof PhpCallbackFunctionUtil.PhpCallbackMemberElement) {
          String classFqn = resolveClassReference(((PhpCallbackFunctionUtil.PhpCallbackMemberElement)callback).getClassElement());
          if (StringUtil.isEmpty(classFqn)) {
            registerClassNotFound(((PhpCallbackFunctionUtil.PhpCallbackMemberElement)callback).getClassElement());
          }
          else if (isValidFunctionCallback(callback) && !hasReferences(callback.getCallbackElement())) {
            registerMethodNotFound(callback.getCallbackElement(), classFqn);
          }
        }
        else if (isValidFunctionCallback(callback) && !hasReferences(parameter)) {
          registerFunctionNotFound(parameter);
        }
      }

      // Non-literal class elements are passed in too, and this check silently ignores them.
      private void registerClassNotFound(@NotNull final PsiElement element) {
        // don't register problem for method this::method() or static::method1 where class element is not a StringLiteral
        if (element instanceof StringLiteralExpression) {
          String text = PhpCodeInsightUtil.toString(element);
          holder.registerProblem(element, PhpBundle.message("inspection.undefined.callback.class", text));
        }
      }

      private void registerFunctionNotFound(@NotNull final PsiElement element) {
        // don't register problem for dynamic callback name as $this->{'get' . $myModel . 'ById'}
        if (element instanceof StringLiteralExpression) {
          String text = PhpCodeInsightUtil.toString(element);
          holder.registerProblem(element, PhpBundle.message("inspection.undefined.callback.function", text), ADD_FUNCTION_FIXES);
        }
      }

      // A null classFqn becomes an empty string in the on-the-fly message through notNullize.
      private void registerMethodNotFound(@NotNull final PsiElement element, @Nullable final String classFqn) {
        // don't register problem for dynamic callback name as $this->{'get' . $myModel . 'ById'}
        if (element instanceof StringLiteralExpression) {
          String text = PhpCodeInsightUtil.toString(element);
          String errorMessage;
          // On-the-fly highlighting gets the bundle message with member and class names; batch
          // runs get the fixed UNDEFINED_METHOD_REF text.
          if (isOnTheFly) {
            errorMessage = PhpBundle.message("inspection.undefined.callback.method", text, StringUtil.notNullize(classFqn));
          }
          else {
            errorMessage = UNDEFINED_METHOD_REF;
          }
          holder.registerProblem(element, errorMessage, ADD_METHOD_FIXES);
        }
      }

      private void registerFieldNotFound(@NotNull final PsiElement element, @Nullable final String classFqn) {
        // don't register problem for dynamic callback name as $this->{$myField}
        if (element instanceof StringLiteralExpression) {
          String text = PhpCodeInsightUtil.toString(element);
          String errorMessage;
          if (isOnTheFly) {
            // Same message choice as for methods, with the field bundle key and
            // UNDEFINED_FIELD_REF.
            errorMessage = PhpBundle.message("inspection.undefined.callback.field", text, StringUtil.notNullize(classFqn));
          }
          else {
            errorMessage = UNDEFINED_FIELD_REF;
          }
          holder.registerProblem(element, errorMessage, ADD_FIELD_FIXES);
        }
      }
    };
  }

  /**
   * Both the argument's shape and the declared parameter must qualify; a callable parameter given
   * a variable, or a literal passed to a non-callable parameter, is skipped.
   */
  private static boolean isCallableParameter(@NotNull final Parameter parameter, @NotNull final PsiElement argument) {
    return (argument instanceof StringLiteralExpression || argument instanceof ArrayCreationExpression) &&
           PhpCallbackFunctionUtil.isCallableParameter(parameter);
  }

  private static boolean isValidFunctionCallback(@Nullable PhpCallbackFunctionUtil.PhpCallbackElement callback) {
    return callback != null && PhpNameUtil.isValidFunctionName(callback.getCallbackText());
  }

  /**
   * Any reference attached to the element, whether or not it resolves, makes this return true.
   */
  private static boolean hasReferences(@NotNull final PsiElement callback) {
    return callback.getReferences().length != 0;
  }

  /**
   * Resolves class name/reference from callback 'class' element, both handles FQN and reference to variable with known value
   * For specific cases when class is unknown, will return or FQN, or null string
   *
   * @param element element with a class
   * @return FQN or null string for specific cases
   */
  @Nullable
  private static String resolveClassReference(@NotNull final PsiElement element) {
    // A class found through the element's reference wins; otherwise the FQN is taken from the
    // expression, which may be null or empty and then leads callers to report a missing class.
    PhpClass unqualifiedClass = PhpCallbackFunctionUtil.getFirstClassByReference(element);
    if (unqualifiedClass != null) {
      return unqualifiedClass.getFQN();
    }
    return PhpCallbackFunctionUtil.getClassFqnByExpression(element);
  }

  /**
   * Rebuilds the member callback from the highlighted literal and delegates to the inherited
   * buildMethod with the callback's parameter list and static flag.
   */
  private static class PhpAddMethodFromCallbackQuickFix extends PhpAddMethodDeclarationQuickFix {
    @NotNull
    @Override
    public String getName() {
      return super.getName() + CALLBACK_FIX_SUFFIX;
    }

    @Override
    public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
      PsiElement element = descriptor.getPsiElement();
      PhpCallbackFunctionUtil.PhpCallbackMemberElement callback = PhpCallbackFunctionUtil.constructCallbackForMember(element);
      if (callback != null) {
        PhpClass clazz = callback.resolveClassReference();
        String methodName = callback.getCallbackText();
        // Nothing is generated when the class cannot be resolved or the method name is empty.
        if (clazz != null && StringUtil.isNotEmpty(methodName)) {
          buildMethod(project, callback.getCallbackElement(), callback.constructParameterList(), methodName, callback.isStaticRef(), clazz);
        }
      }
    }
  }

  private static class PhpAddFieldFromCallbackQuickFix extends PhpAddFieldDeclarationQuickFix {
    @NotNull
    @Override
    public String getName() {
      return super.getName() + CALLBACK_FIX_SUFFIX;
    }

    @Override
    public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
      // getSettings supplies the access modifier for the new field; a null result stops the fix
      // before anything else is read.
      final PhpModifier.Access access = getSettings(project);
      if (access != null) {
        final PsiElement element = descriptor.getPsiElement();
        PhpCallbackFunctionUtil.PhpCallbackMemberElement callback = PhpCallbackFunctionUtil.constructCallbackForMember(element);
        if (callback != null) {
          PhpClass clazz = callback.resolveClassReference();
          String fieldName = callback.getCallbackText();
          if (clazz != null && StringUtil.isNotEmpty(fieldName)) {
            // The field is added as static when the callback was a static reference.
            addFieldToClass(project, clazz, fieldName, access, callback.isStaticRef());
          }
        }
      }
    }
  }

  /**
   * Creates an empty function named after the callback literal, inserted into the current file
   * next to the enclosing scope.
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

      PhpCallbackFunctionUtil.PhpCallbackElement callback = PhpCallbackFunctionUtil.constructCallbackFromStringLiteral(element);
      // A missing callback becomes an empty string, so the single isNotEmpty check guards both the
      // null and the empty-name case.
      String functionFqn = callback == null ? "" : callback.getCallbackText();
      if (StringUtil.isNotEmpty(functionFqn)) {
        assert callback != null;
        // For example functionFqn "\A\B\foo" gives functionName "foo", and trimEnd leaves "\A\B\"
        // as the namespace compared against the enclosing one.
        String functionName = PhpLangUtil.toShortName(functionFqn);
        Function function = constructFunction(project, functionName, callback);
        // The function is inserted only when the callback's namespace matches the file's enclosing
        // namespace; otherwise the fix changes nothing.
        if (isCalledFromTheSameNamespace(element, StringUtil.trimEnd(functionFqn, functionName))) {
          createFunctionInTheSameFile(function, element);
        }
      }
    }

    /**
     * Outside any namespace block only an empty namespace or a lone backslash counts as a match,
     * i.e. the global namespace.
     */
    private static boolean isCalledFromTheSameNamespace(@NotNull final PsiElement element, @NotNull final String namespace) {
      PsiElement parentNamespace = PhpPsiUtil.getParentByCondition(element, true, PhpNamespace.INSTANCEOF);
      if (parentNamespace == null) {
        return StringUtil.isEmpty(namespace) || StringUtil.equals(namespace, "\\");
      }
      else {
        String originalNamespace = ((PhpNamespace)parentNamespace).getNamespaceName();
        return PhpLangUtil.equalsClassNames(originalNamespace, namespace);
      }
    }

    /**
     * Produces text such as "function foo" followed by the callback's parameter list and "{}",
     * then parses it into a Function element.
     */
    private static Function constructFunction(@NotNull final Project project,
                                              @NotNull final String functionName,
                                              @NotNull final PhpCallbackFunctionUtil.PhpCallbackElement callback) {
      StringBuilder builder = new StringBuilder("function ");
      builder.append(functionName);
      builder.append(callback.constructParameterList());
      builder.append("{}");
      return PhpPsiElementFactory.createFunction(project, builder.toString());
    }

    /**
     * The new function is added as a sibling right after the anchor, so it lands at the same level
     * as the enclosing class, function or statement; with no anchor nothing is inserted.
     */
    private static void createFunctionInTheSameFile(@NotNull final Function function, @NotNull final PsiElement element) {
      PsiElement anchor = getElementScope(element);
      if (anchor != null) {
        PsiElement parent = anchor.getParent();
        parent.addAfter(function, anchor);
      }
    }

    @Nullable
    private static PsiElement getElementScope(@NotNull final PsiElement element) {
      PsiElement parentClass = PhpPsiUtil.getParentByCondition(element, true, PhpClass.INSTANCEOF);
      if (parentClass != null) {
        return parentClass;
      }
      PsiElement parentFunction = PhpPsiUtil.getParentByCondition(element, true, Function.INSTANCEOF);
      if (parentFunction != null) {
        return parentFunction;
      }
      PsiElement controlStatement = PhpPsiUtil.getParentByCondition(element, true, ControlStatement.INSTANCEOF);
      return (controlStatement == null) ? PhpPsiUtil.getParentByCondition(element, true, Statement.INSTANCEOF) : controlStatement;
    }
  }

  /**
   * Public so the inspection framework can persist it as a setting; false by default, which keeps
   * calls accepted by isExistsCallbackFunction unchecked.
   */
  public boolean CHECK_EXISTS_CALLBACKS = false;

  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }

  /**
   * Inner class so the checkbox listener writes straight into the owning inspection's
   * CHECK_EXISTS_CALLBACKS.
   */
  public class OptionsPanel {
    private JPanel myOptionsPanel;
    private JCheckBox myCheckExistsCallbacks;

    public OptionsPanel() {
      // Must run first because it creates myCheckExistsCallbacks; calling setSelected before it
      // would hit a null field.
      $$$setupUI$$$();
      myCheckExistsCallbacks.setSelected(CHECK_EXISTS_CALLBACKS);
      // Listening on the button model updates the flag on every state change, so the setting is
      // live without any apply step.
      myCheckExistsCallbacks.getModel().addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          CHECK_EXISTS_CALLBACKS = myCheckExistsCallbacks.isSelected();
        }
      });
    }

    public JPanel getComponent() {
      return myOptionsPanel;
    }

    // Builds the panel layout: the checkbox in the top-left cell, spacers filling the rest
    private void $$$setupUI$$$() {
      JPanel panel = new JPanel();
      myOptionsPanel = panel;
      // A two by two grid with zero insets; only the top-left cell holds a real control.
      panel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
      JCheckBox box = new JCheckBox();
      myCheckExistsCallbacks = box;
      box.setText("Check callbacks for *_exists functions");
      panel.add(box, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      panel.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
      panel.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    }

    /**
     * Returns the same panel as getComponent.
     */
    public JComponent $$$getRootComponent$$$() {
      return myOptionsPanel;
    }
  }
}
