/*
 * Reports functions and methods whose return points disagree. For each one it walks the control
 * flow backwards from the exit point. It sorts the return statements it meets into those with an
 * argument and those without, and notes whether a non-return statement also reaches the exit. A
 * void function gets a problem on each return with an argument. A non-void function with at least
 * one return with an argument gets problems on its bare returns and, if it can fall off its end,
 * on the closing brace of its body. The OptionsPanel checkbox writes ALLOW_RETURN_NULL_IN_VOID,
 * which decides whether `return null` counts as a return with an argument.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCatchConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInterruptScriptInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpThrowInstruction;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpInconsistentReturnPointsInspection extends PhpInspection {

  @NonNls
  private static final String DISPLAY_NAME = PhpBundle.message("inspection.missing.inconsistent.return.points");
  @NonNls private static final String PROBLEM_1 = PhpBundle.message("inspection.inconsistent.return.points.problem1");
  @NonNls private static final String PROBLEM_2 = PhpBundle.message("inspection.inconsistent.return.points.problem2");
  @NonNls private static final String PROBLEM_3 = PhpBundle.message("inspection.inconsistent.return.points.problem3");

  // Configurable fields
  public boolean ALLOW_RETURN_NULL_IN_VOID = true;

  /**
   * OptionsPanel is an inner class, so its change listener writes straight into this inspection's
   * ALLOW_RETURN_NULL_IN_VOID field. The checkbox starts from the field's current value.
   */
  public class OptionsPanel {
    private JPanel myMainPanel;
    private JBCheckBox myAllowReturnNullInVoidCheckBox;

    public OptionsPanel() {
      $$$setupUI$$$();
      myAllowReturnNullInVoidCheckBox.setSelected(ALLOW_RETURN_NULL_IN_VOID);

      myAllowReturnNullInVoidCheckBox.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          ALLOW_RETURN_NULL_IN_VOID = myAllowReturnNullInVoidCheckBox.isSelected();
        }
      });
    }

    public JPanel getComponent() {
      return myMainPanel;
    }

    private void $$$setupUI$$$() {
      JPanel panel = new JPanel();
      myMainPanel = panel;
      // The grid has two rows and one column: the checkbox sits in row 0 and a spacer fills row 1
      // below it.
      panel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      JBCheckBox box = new JBCheckBox();
      myAllowReturnNullInVoidCheckBox = box;
      $$$loadButtonText$$$(box,
                           ResourceBundle.getBundle("messages/PhpBundle")
                             .getString("inspection.inconsistent.return.points.option.treat.return"));
      panel.add(box, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      panel.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    }

    public JComponent $$$getRootComponent$$$() {
      return myMainPanel;
    }

    // Sets the button text, taking the first single '&' as the mnemonic marker
    private void $$$loadButtonText$$$(AbstractButton button, String text) {
      StringBuffer buffer = new StringBuffer();
      boolean hasMnemonic = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;
      // Traced on "A&&B&C": the doubled '&' appends a literal '&', and the single '&' before C
      // makes 'C' the mnemonic. The shown text is "A&BC" with mnemonic index 3. A trailing lone
      // '&' is dropped by the break.
      for (int index = 0; index < text.length(); index++) {
        if (text.charAt(index) == '&') {
          index++;
          if (index == text.length()) {
            break;
          }
          if (!hasMnemonic && text.charAt(index) != '&') {
            hasMnemonic = true;
            mnemonic = text.charAt(index);
            // The index is taken before the character is appended, so it points at the mnemonic's
            // position in the shown text.
            mnemonicIndex = buffer.length();
          }
        }
        buffer.append(text.charAt(index));
      }
      button.setText(buffer.toString());
      if (hasMnemonic) {
        button.setMnemonic(mnemonic);
        button.setDisplayedMnemonicIndex(mnemonicIndex);
      }
    }
  }

  @Override
  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @NotNull
  @Override
  public String[] getGroupPath() {
    return GROUP_PATH_CODE_SMELL;
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        analyzeScope(function, holder);
      }

      @Override
      public void visitPhpMethod(Method method) {
        analyzeScope(method, holder);
      }
    };
  }

  /**
   * For a void function only returnWithArgument is used, so the other two collectors stay null.
   * Every later use of them is guarded by !isVoid.
   */
  private void analyzeScope(@NotNull final Function function, @NotNull ProblemsHolder holder) {
    final boolean isVoid = PhpCodeInsightUtil.isDeclaredAsVoid(function);
    // A Ref is used because the anonymous processor below can only capture effectively final
    // locals but must still set this flag.
    final Ref<Boolean> canExitWithoutReturnRef = isVoid ? null : new Ref<>(false);
    final List<PhpReturn> returnWithoutArgument = isVoid ? null : new ArrayList<>();
    final List<PhpReturn> returnWithArgument = new ArrayList<>();

    PhpControlFlowUtil.processPredecessors(function.getControlFlow().getExitPoint(), false, new PhpInstructionProcessor() {
      @Override
      public boolean processStatementInstruction(PhpStatementInstruction instruction) {
        final Statement statement = instruction.getStatement();

        if (statement instanceof PhpReturn) {
          final PhpReturn phpReturn = (PhpReturn) statement;
          final PsiElement argument = phpReturn.getArgument();

          if (argument != null) {
            // With the option off, every return with an argument counts. With it on, `return null`
            // is skipped: in a void function it is not reported, and in a non-void one it joins
            // neither list.
            if (!ALLOW_RETURN_NULL_IN_VOID || !PhpCodeInsightUtil.isNull(argument)) {

              returnWithArgument.add(phpReturn);
            }
          }
          else if (!isVoid) {
            returnWithoutArgument.add(phpReturn);
          }
        }
        else {
          // A non-return statement that is met from the exit and has predecessors marks a path
          // that ends without a return.
          if (!isVoid && instruction.getPredecessors().size() > 0) {
            canExitWithoutReturnRef.set(true);
          }
        }

        return false;
      }

      @Override
      public boolean processThrowInstruction(PhpThrowInstruction instruction) {
        return false; // don't need throws, for inconsistent return points we need only 'return's
      }

      @Override
      public boolean processCatchConditionInstruction(PhpCatchConditionInstruction instruction) {
        // Unlike the other handlers, which always return false, this one passes on the
        // instruction's own result.
        return instruction.getResult();
      }

      @Override
      public boolean processInterruptScriptInstruction(PhpInterruptScriptInstruction instruction) {
        return false;
      }
    });

    if (isVoid) {
      for (PhpReturn phpReturn : returnWithArgument) {
        holder.registerProblem(phpReturn, PROBLEM_3);
      }
    }
    else {
      // Bare returns and fall-through only matter once some return carries a value. For example,
      // `if ($x) return 1; return;` reports the bare return with PROBLEM_2. `if ($x) return 1;`
      // with nothing after it reports the body's closing brace with PROBLEM_1.
      if (returnWithArgument.size() > 0) {
        for (PhpReturn phpReturn : returnWithoutArgument) {
          holder.registerProblem(phpReturn, PROBLEM_2);
        }

        if (canExitWithoutReturnRef.get()) {
          final GroupStatement groupStatement = PsiTreeUtil.getChildOfType(function, GroupStatement.class);

          // A function with no body group or no closing brace token gets no PROBLEM_1 report.
          if (groupStatement != null) {
            PsiElement rBrace = PhpPsiUtil.getChildOfType(groupStatement, PhpTokenTypes.chRBRACE);

            if (rBrace != null) {
              holder.registerProblem(rBrace, PROBLEM_1);
            }
          }
        }
      }
    }
  }
}
