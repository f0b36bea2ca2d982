/*
 * Reports calls, method calls, `new` expressions and attributes that pass more arguments than the
 * resolved function, method or constructor declares. Fewer arguments are never reported. The
 * visitor returned by buildVisitor routes each call site to one shared inspect method, which
 * compares the two counts and then applies the exemptions. Two public flags switch exemptions on
 * or off. OptionsPanel edits those flags directly through its checkboxes, so a toggle changes what
 * the next visitor run reports.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.DynamicBundle;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpChangeFunctionSignatureFromUsageQuickFix;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpFuncGetArgUsageProvider;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMethodParametersCountMismatchInspection extends PhpInspection {

  /**
   * When true, a declaration whose last parameter is named "_" is never reported for extra
   * arguments.
   */
  public boolean DISABLE_FOR__PARAMETER = true;
  /**
   * When true, a function for which PhpFuncGetArgUsageProvider finds a get-arg style usage is
   * exempt from the report.
   */
  public boolean DISABLE_FOR_FUNC_ARG = true;

  /**
   * Inner, not static, so its change listeners write the enclosing inspection's flags directly;
   * each checkbox mirrors one flag.
   */
  public class OptionsPanel {
    private JBCheckBox myDisableForLastParameter;
    private JPanel myPanel;
    private JBCheckBox myDisableForForFunctionContainingFuncNumCall;

    public OptionsPanel() {
      // Must run first, because setupUI creates the checkboxes that the following lines configure.
      setupUI();
      myDisableForForFunctionContainingFuncNumCall.setSelected(DISABLE_FOR_FUNC_ARG);
      myDisableForForFunctionContainingFuncNumCall.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          DISABLE_FOR_FUNC_ARG = myDisableForForFunctionContainingFuncNumCall.isSelected();
        }
      });

      myDisableForLastParameter.setSelected(DISABLE_FOR__PARAMETER);
      myDisableForLastParameter.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          DISABLE_FOR__PARAMETER = myDisableForLastParameter.isSelected();
        }
      });



    }

    public JPanel getComponent() {
      return myPanel;
    }
    /**
     * Three-row grid: checkboxes in rows 0 and 1, and a growing spacer in row 2 that absorbs extra
     * height and keeps them at the top.
     */
    private void setupUI() {
      myPanel = new JPanel();
      myPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      final Spacer spacer1 = new Spacer();
      myPanel.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
      myDisableForLastParameter = new JBCheckBox();
      loadButtonText(myDisableForLastParameter, DynamicBundle.getBundle("messages/PhpBundle", OptionsPanel.class).
        getString("inspection.method.parameters.count.mismatch.option.ignore.underscore"));
      myPanel.add(myDisableForLastParameter, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      myDisableForForFunctionContainingFuncNumCall = new JBCheckBox();
      loadButtonText(myDisableForForFunctionContainingFuncNumCall, DynamicBundle.getBundle("messages/PhpBundle", OptionsPanel.class).
        getString("inspection.method.parameters.count.mismatch.option.ignore.func.get.arg"));
      myPanel.add(myDisableForForFunctionContainingFuncNumCall, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    public JComponent getRootComponent() {
      return myPanel;
    }

    /**
     * Strips '&' markers from s and takes the first marked character as the mnemonic; for example
     * "&Ignore" gives text "Ignore", mnemonic 'I' at index 0, and "A&&B" gives text "A&B" with no
     * mnemonic.
     */
    private void loadButtonText(AbstractButton button, String s) {
      StringBuffer storage = new StringBuffer();
      boolean mnemonicFound = false;
      char mnemonic = 0;
      int mnemonicIndex = -1;

      for (int i = 0; i < s.length(); i++) {
        if (s.charAt(i) == '&') {
          // Skips the '&' itself; a trailing '&' with nothing after it is dropped.
          i++;
          if (i == s.length()) {
            break;
          }
          // Only the first single '&' defines the mnemonic, and "&&" leaves one literal '&'. The
          // index is the position in the stripped text, not in s.
          if (!mnemonicFound && s.charAt(i) != '&') {
            mnemonicFound = true;
            mnemonic = s.charAt(i);
            mnemonicIndex = storage.length();
          }
        }
        storage.append(s.charAt(i));
      }
      button.setText(storage.toString());
      if (mnemonicFound) {
        button.setMnemonic(mnemonic);
        button.setDisplayedMnemonicIndex(mnemonicIndex);
      }
    }
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        // A named class goes through checkConstructorCall; without a class reference the
        // expression may hold an anonymous class declaration as its first child.
        ClassReference classReference = expression == null ? null : expression.getClassReference();
        if (classReference == null) {
          PhpClass anonymousClass =
            expression == null ? null : ObjectUtils.tryCast(expression.getFirstPsiChild(), PhpClass.class);
          if (anonymousClass != null) {
            inspect(expression.getParameterList(), anonymousClass.getConstructor());
          }
        }
        else {
          checkConstructorCall(classReference, expression.getParameterList());
        }
      }

      @Override
      public void visitPhpAttribute(PhpAttribute attribute) {
        checkConstructorCall(attribute.getClassReference(), attribute.getParameterList());
      }

      // The reference may resolve straight to a constructor Method or to the class, whose
      // constructor is then used.
      public void checkConstructorCall(@Nullable ClassReference classReference, @Nullable ParameterList parameterList) {
        if (classReference == null) return;

        PsiElement resolvedElement = classReference.resolve();
        if (resolvedElement instanceof Method) {
          inspect(parameterList, (Method)resolvedElement);
        }
        else if (resolvedElement instanceof PhpClass) {
          Method constructor = ((PhpClass)resolvedElement).getConstructor();
          inspect(parameterList, constructor);
        }
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        super.visitPhpFunctionCall(reference);

        inspect(reference);
      }

      private void inspect(FunctionReference reference) {
        PsiElement resolvedElement = reference.resolve();

        if (resolvedElement instanceof Function) {
          inspect(reference.getParameterList(), (Function)resolvedElement);
        }
      }


      // A null function is treated as declaring zero parameters, so any argument is then reported;
      // for example `new Foo(1)` against a class with no constructor gives 1 versus 0.
      private void inspect(@Nullable ParameterList argumentsList, @Nullable Function function) {
        if (argumentsList == null) return;

        int numberOfParametersInCall = argumentsList.getParameters().length;
        Parameter[] parameters = function == null ? Parameter.EMPTY_ARRAY : function.getParameters();
        int numberOfParametersInDeclaration = parameters.length;

        // Only surplus arguments are reported; for example 3 arguments against 2 parameters
        // continues, while 2 against 3 returns here.
        if (numberOfParametersInCall <= numberOfParametersInDeclaration) return;
        if (numberOfParametersInDeclaration > 0) {
          // Both exemptions look only at the last declared parameter, which is why this block
          // needs at least one parameter.
          if (DISABLE_FOR__PARAMETER && parameters[numberOfParametersInDeclaration - 1].getName().equals("_")) {
            return;
          }
          if (parameters[numberOfParametersInDeclaration - 1].isVariadic()) return;
        }
        // Checked last, after the count test, so the usage scan runs only for calls that would
        // otherwise be reported.
        if (DISABLE_FOR_FUNC_ARG && (function != null) && PhpFuncGetArgUsageProvider.containsGetArgFunctionUsage(function)) return;


        String message = PhpBundle
          .message("inspection.method.parameters.count.mismatch", numberOfParametersInCall, numberOfParametersInDeclaration);

        // The message receives the call count first and the declared count second; the descriptor
        // comes from the signature-change quick fix.
        holder.registerProblem(PhpChangeFunctionSignatureFromUsageQuickFix.getDescriptor(argumentsList, message, isOnTheFly));
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        super.visitPhpMethodReference(reference);

        inspect(reference);
      }
    };
  }

  /**
   * Each call builds a fresh panel bound to this inspection instance's flags.
   */
  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }
}
