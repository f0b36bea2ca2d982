/*
 * Reports calls that pass more arguments than the callee declares: function calls, method calls
 * and new expressions, including anonymous classes through their constructor. Each call site is
 * resolved to a Function and sent to one shared inspect method, which compares the counts. A
 * variadic last parameter always exempts the call. A last parameter named "_" exempts it when
 * DISABLE_FOR__PARAMETER is set, and a callee containing func_get_arg or func_get_args does when
 * DISABLE_FOR_FUNC_ARG is set. OptionsPanel binds two checkboxes to those two public flags through
 * change listeners.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpFuncGetArgUsageProvider;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMethodParametersCountMismatchInspection extends PhpInspection {
  /**
   * Names matched by isFuncNumRef; the match uses the reference's name only, so any call with one
   * of these names counts.
   */
  private static final String[] FUNC_NUM_NAMES = {"func_get_arg", "func_get_args"};

  /**
   * Walks every instruction in the function's control flow and stops at the first call whose name
   * is in FUNC_NUM_NAMES. A Ref holds the answer because the anonymous processor cannot assign a
   * local variable.
   */
  public static boolean checkContainsGetArgFunctionCall(@NotNull Function function) {
    final Ref<Boolean> resultRef = new Ref<Boolean>(false);
    PhpControlFlowUtil.processFlow(function.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
        if (isFuncNumRef(instruction.getFunctionReference())) {
          resultRef.set(true);
          return false;
        }
        return true;
      }
    });

    return resultRef.get();
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        // With no class reference the expression may be an anonymous class, whose declaration is
        // the first PSI child.
        ClassReference classReference = expression != null ? expression.getClassReference() : null;
        if (classReference == null) {
          final PhpClass anonymousClass = expression != null ? ObjectUtils.tryCast(expression.getFirstPsiChild(), PhpClass.class) : null;
          if (anonymousClass != null) {
            // The class keyword is the anchor here because an anonymous class has no name to
            // highlight.
            inspect(expression.getParameterList(), anonymousClass.getConstructor(), PhpPsiUtil.getChildOfType(anonymousClass, PhpTokenTypes.kwCLASS));
          }
          return;
        }
        final PsiElement resolvedElement = classReference.resolve();
        // Resolving the class reference of a new expression can give the constructor Method
        // directly, or the class, whose constructor is then looked up.
        if (resolvedElement instanceof Method) {
          inspect(expression.getParameterList(), (Method)resolvedElement, getNameIdentifier(classReference));
        }
        else if (resolvedElement instanceof PhpClass) {
          final Method constructor = ((PhpClass)resolvedElement).getConstructor();
          inspect(expression.getParameterList(), constructor, getNameIdentifier(classReference));
        }
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        // The super call keeps the base visitor's handling before the count check runs.
        super.visitPhpFunctionCall(reference);
        inspect(reference);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        super.visitPhpMethodReference(reference);
        inspect(reference);
      }

      private void inspect(FunctionReference reference) {
        // Only references that resolve to a Function are checked; unresolved calls are ignored.
        final PsiElement resolvedElement = reference.resolve();
        if (resolvedElement instanceof Function) {
          inspect(reference.getParameterList(), (Function)resolvedElement, getNameIdentifier(reference));
        }
      }

      private void inspect(@Nullable ParameterList argumentsList, @Nullable Function function, @Nullable PsiElement target) {
        if (argumentsList == null) {
          return;
        }
        final int numberOfParametersInCall = argumentsList.getParameters().length;
        // A null function, such as a class with no constructor, counts as declaring zero
        // parameters, so any argument passed to it is reported.
        final Parameter[] parameters = function != null ? function.getParameters() : Parameter.EMPTY_ARRAY;
        final int numberOfParametersInDeclaration = parameters.length;

        // In the same file the callee's control flow is scanned directly. For a callee in another
        // file PhpFuncGetArgUsageProvider is asked by file and fully qualified name.
        if (DISABLE_FOR_FUNC_ARG && function != null) {
          if (argumentsList.getContainingFile() == function.getContainingFile()) {
            if (checkContainsGetArgFunctionCall(function)) return;
          }
          else {
            if (PhpFuncGetArgUsageProvider.containsFQN(function.getContainingFile(), function.getFQN())) return;
          }
        }

        // The guard keeps the index numberOfParametersInDeclaration - 1 from becoming -1 when
        // nothing is declared.
        if (numberOfParametersInDeclaration > 0) {
          if (DISABLE_FOR__PARAMETER && parameters[numberOfParametersInDeclaration - 1].getName().equals("_")) {
            return;
          }
          if (parameters[numberOfParametersInDeclaration - 1].isVariadic()) {
            return;
          }
        }

        // Only surplus arguments are reported; passing fewer is never flagged here. Example: for
        // function f($a, $b) the call f(1, 2, 3) gives 3 > 2, and the message receives 3 and 2. A
        // null target suppresses the report.
        if (numberOfParametersInCall > numberOfParametersInDeclaration && target != null) {
          holder.registerProblem(target, PhpBundle.message("inspection.method.parameters.count.mismatch",
                                                           numberOfParametersInCall, numberOfParametersInDeclaration));
        }
      }

      // Prefers the reference's name node; without one it falls back to the first child that is a
      // Variable, and it returns null if neither exists.
      @Nullable
      private PsiElement getNameIdentifier(@NotNull PhpReference reference) {
        final ASTNode nameNode = reference.getNameNode();
        return nameNode != null ? nameNode.getPsi() : PhpPsiUtil.getChildByCondition(reference, Variable.INSTANCEOF);
      }
    };
  }

  private static boolean isFuncNumRef(FunctionReference reference) {
    return ArrayUtil.contains(reference.getName(), FUNC_NUM_NAMES);
  }

  /**
   * Read by inspect on every check and written by OptionsPanel's listeners; both start true, so
   * the two exemptions apply until they are switched off.
   */
  public boolean DISABLE_FOR__PARAMETER = true;
  public boolean DISABLE_FOR_FUNC_ARG = true;

  /**
   * An inner, non-static class, so its listeners write straight into the enclosing inspection's
   * flags.
   */
  public class OptionsPanel {
    private JBCheckBox myDisableForLastParameter;
    private JPanel myPanel;
    private JBCheckBox myDisableForForFunctionContainingFuncNumCall;


    public OptionsPanel() {
      // setupUI must run before the lines below because it creates the checkboxes they initialise;
      // swapping the order would dereference null fields.
      setupUI();

      myDisableForForFunctionContainingFuncNumCall.setSelected(DISABLE_FOR_FUNC_ARG);
      myDisableForForFunctionContainingFuncNumCall.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          DISABLE_FOR_FUNC_ARG = myDisableForForFunctionContainingFuncNumCall.isSelected();
        }
      });
      myDisableForLastParameter.setSelected(DISABLE_FOR__PARAMETER);
      myDisableForLastParameter.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          DISABLE_FOR__PARAMETER = myDisableForLastParameter.isSelected();
        }
      });
    }

    public JPanel getComponent() {
      return myPanel;
    }

    private void setupUI() {
      myPanel = new JPanel();
      // Three rows in one column: row 0 is the underscore checkbox, row 1 is the func_get_arg
      // checkbox and row 2 is a spacer that takes the extra height, which keeps the boxes at the
      // top.
      myPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      final Spacer spacer1 = new Spacer();
      myPanel.add(spacer1,
                  new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1,
                                      GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                      null, null, null));
      final JBCheckBox ignoreUnderscoreCheckBox = new JBCheckBox();
      myDisableForLastParameter = ignoreUnderscoreCheckBox;
      // The label comes from the PhpBundle resource bundle and may hold an ampersand mnemonic
      // marker, which loadButtonText strips.
      loadButtonText(ignoreUnderscoreCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString(
                       "inspection.method.parameters.count.mismatch.option.ignore.underscore"));
      myPanel.add(ignoreUnderscoreCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0,
                                                                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      final JBCheckBox ignoreFuncGetArgCheckBox = new JBCheckBox();
      myDisableForForFunctionContainingFuncNumCall = ignoreFuncGetArgCheckBox;
      loadButtonText(ignoreFuncGetArgCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString(
                       "inspection.method.parameters.count.mismatch.option.ignore.func.get.arg"));
      myPanel.add(ignoreFuncGetArgCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0,
                                                                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * Returns the same panel as getComponent.
     */
    public JComponent getRootComponent() {
      return myPanel;
    }

    /**
     * Load label text and mnemonic for buttons.
     */
    private void loadButtonText(AbstractButton button, String textWithMnemonic) {
      // Example: "Ignore &underscore" becomes the text "Ignore underscore" with mnemonic 'u' at
      // index 7. A doubled "&&" yields one literal '&', a trailing '&' is dropped, and only the
      // first marker sets the mnemonic.
      StringBuffer plainText = new StringBuffer();
      int mnemonicIndex = -1;
      char mnemonic = 0;
      for (int i = 0; i < textWithMnemonic.length(); i++) {
        if (textWithMnemonic.charAt(i) == '&') {
          i++;
          if (i == textWithMnemonic.length()) {
            break;
          }
          if (mnemonicIndex == -1 && textWithMnemonic.charAt(i) != '&') {
            mnemonicIndex = plainText.length();
            mnemonic = textWithMnemonic.charAt(i);
          }
        }
        plainText.append(textWithMnemonic.charAt(i));
      }
      button.setText(plainText.toString());
      if (mnemonicIndex != -1) {
        button.setMnemonic(mnemonic);
        button.setDisplayedMnemonicIndex(mnemonicIndex);
      }
    }
  }

  @Override
  public JComponent createOptionsPanel() {
    // A new panel is built on each call, and its checkboxes start from the flags' current values.
    return new OptionsPanel().getComponent();
  }

}
