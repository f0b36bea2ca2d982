/*
 * Reports PHP functions and methods whose exit paths disagree, by walking the control-flow graph
 * backwards from the exit point. Each path is sorted into a return with a value, a bare return, or
 * a fall-through off the end of the body, and the mix is then reported. In bodies declared void,
 * returns with a value are flagged. Otherwise, bare returns and a fall-through are flagged only
 * when some return carries a value. A public flag, edited through the nested options panel, makes
 * `return null` count as carrying no value.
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
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpThrowInstruction;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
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

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInconsistentReturnPointsInspection extends PhpInspection {
  /**
   * Problem texts are resolved from the bundle once, when the class is initialised. The reporting
   * below uses 1 for a fall-through, 2 for bare returns and 3 for returns with a value in void
   * bodies.
   */
  @NonNls
  private static final String PROBLEM_1 = PhpBundle.message("inspection.inconsistent.return.points.problem1");
  @NonNls
  private static final String PROBLEM_2 = PhpBundle.message("inspection.inconsistent.return.points.problem2");
  @NonNls
  private static final String PROBLEM_3 = PhpBundle.message("inspection.inconsistent.return.points.problem3");

  /**
   * When true, a return whose argument is the null literal is not collected as a return with a
   * value, in void and non-void bodies alike. The options panel writes this field directly.
   */
  public boolean ALLOW_RETURN_NULL_IN_VOID = true;

  /**
   * Non-static so that its listener can write the enclosing inspection's flag; each instance is
   * bound to the inspection that created it.
   */
  public class OptionsPanel {
    private JPanel myMainPanel;
    private JBCheckBox myAllowReturnNullInVoidCheckBox;

    public OptionsPanel() {
      // Must run first: it creates the checkbox that the next lines use, which would otherwise
      // still be null.
      setupUI();

      myAllowReturnNullInVoidCheckBox.setSelected(ALLOW_RETURN_NULL_IN_VOID);
      // Copies the checkbox state into the flag on every change, keeping the two in step.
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

    private void setupUI() {
      JPanel panel = new JPanel();
      myMainPanel = panel;
      // Two rows and one column: the checkbox sits on top, with a vertically growing spacer below
      // that keeps it pinned to the top of the panel.
      panel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      JBCheckBox box = new JBCheckBox();
      myAllowReturnNullInVoidCheckBox = box;
      loadButtonText(box, ResourceBundle.getBundle("messages/PhpBundle")
        .getString("inspection.inconsistent.return.points.option.treat.return"));
      panel.add(box, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      final Spacer spacer1 = new Spacer();
      panel.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    }

    /**
     * Returns the same panel as getComponent.
     */
    public JComponent $$$getRootComponent$$$() {
      return myMainPanel;
    }

    // Sets the button text, treating the first single '&' as the mnemonic marker and "&&" as a literal '&'
    private void loadButtonText(AbstractButton button, String text) {
      // For example, "&Treat" yields the text "Treat" with mnemonic 'T' at index 0, "a&&b" yields
      // "a&b" with no mnemonic, and a trailing lone '&' is dropped.
      StringBuffer result = new StringBuffer();
      boolean haveMnemonic = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;
      for(int i=0; i < text.length(); i++) {
        if (text.charAt(i) == '&') {
          // Skips the '&' itself; the character after it is appended below whether or not it
          // becomes the mnemonic.
          i++;
          if (i == text.length()) break;
          if (!haveMnemonic && text.charAt(i) != '&') {
            haveMnemonic = true;
            mnemonic = text.charAt(i);
            // Index in the output text, not the input, since removed '&' characters shift
            // positions.
            mnemonicIndex = result.length();
          }
        }
        result.append(text.charAt(i));
      }
      button.setText(result.toString());
      if (haveMnemonic) {
        button.setMnemonic(mnemonic);
        button.setDisplayedMnemonicIndex(mnemonicIndex);
      }
    }
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    // Functions and methods go through the same analysis; methods reach it through their own visit
    // callback.
    final PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        analyzeScope(function, holder);
      }

      @Override
      public void visitPhpMethod(Method method) {
        analyzeScope(method, holder);
      }
    };
    return visitor;
  }

  /**
   * The bare-return list and the fall-through flag are created only for non-void bodies and are
   * touched only on that branch, so they stay null when isVoid is true.
   */
  private void analyzeScope(@NotNull final Function function, @NotNull final ProblemsHolder holder) {
    final boolean isVoid = PhpCodeInsightUtil.isDeclaredAsVoid(function);
    final Ref<Boolean> canExitWithoutReturnRef = isVoid ? null : new Ref<>(false);
    final List<PhpReturn> returnWithoutArgument = isVoid ? null : new ArrayList<PhpReturn>();
    final List<PsiElement> returnWithArgument = new ArrayList<>();
    // Walk backwards from the function exit point and collect how each path leaves the function
    PhpControlFlowUtil.processPredecessors(function.getControlFlow().getExitPoint(), false, new PhpInstructionProcessor() {
      @Override
      public boolean processStatementInstruction(PhpStatementInstruction instruction) {
        // A plain statement directly before the exit means the path runs off the end of the body
        // without a return. Statements with no predecessors are ignored, and returning true keeps
        // walking back past the statement.
        if (!isVoid && instruction.getPredecessors().size() > 0) {
          // A break before the exit is walked past, so the statement that leads to it decides how
          // the path is classified.
          if (isSkippedStatement(instruction.getStatement())) {
            return true;
          }
          canExitWithoutReturnRef.set(true);
        }
        return false;
      }

      private boolean isSkippedStatement(@NotNull Statement statement) {
        return statement instanceof PhpBreak;
      }

      // Throws and script interrupts end a path without marking a fall-through or collecting
      // anything.
      @Override
      public boolean processThrowInstruction(PhpThrowInstruction instruction) {
        return false;
      }

      @Override
      public boolean processCatchConditionInstruction(PhpCatchConditionInstruction instruction) {
        // The walk continues past a catch condition only when the instruction's result is true.
        return instruction.getResult();
      }

      @Override
      public boolean processInterruptScriptInstruction(PhpInterruptScriptInstruction instruction) {
        return false;
      }

      @Override
      public boolean processReturnInstruction(PhpReturnInstruction instruction) {
        PsiElement argument = instruction.getArgument();
        if (argument != null) {
          // With the option on, `return null` is added to neither list, so it never makes a body
          // inconsistent.
          if (!ALLOW_RETURN_NULL_IN_VOID || !PhpCodeInsightUtil.isNull(argument)) {
            returnWithArgument.add(argument);
          }
        } else if (!isVoid) {
          // The PhpReturn statement is found by walking back from the return instruction to the
          // nearest statement holding one. If none is found, this bare return is not reported.
          PhpReturn phpReturn = getPredecessorReturnStatement(instruction);
          if (phpReturn != null) {
            returnWithoutArgument.add(phpReturn);
          }
        }
        return false;
      }

      @Nullable
      public PhpReturn getPredecessorReturnStatement(PhpReturnInstruction instruction) {
        final Ref<PhpReturn> phpReturn = new Ref<>(null);

        // Stops at the first PhpReturn statement it meets and walks past any other statement
        // instruction.
        PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
          @Override
          public boolean processStatementInstruction(PhpStatementInstruction instruction) {
            Statement statement = instruction.getStatement();
            if (statement instanceof PhpReturn) {
              phpReturn.set((PhpReturn)statement);
              return false;
            }
            return true;
          }
        });
        return phpReturn.get();
      }
    });

    // In void bodies, each collected argument is reported at its enclosing return statement.
    if (isVoid) {
      for (PsiElement phpReturnArgument : returnWithArgument) {
        PsiElement phpReturn = PhpPsiUtil.getParentByCondition(phpReturnArgument, PhpReturn.INSTANCEOF);
        if (phpReturn != null) {
          holder.registerProblem(phpReturn, PROBLEM_3);
        }
      }
    } else {
      // A non-void body is flagged only when at least one return carries a value; with none, bare
      // returns and fall-throughs are all accepted.
      if (returnWithArgument.size() > 0) {
        for (PhpReturn phpReturn : returnWithoutArgument) {
          holder.registerProblem(phpReturn, PROBLEM_2);
        }
        // The fall-through is reported at the closing brace of the function body, where execution
        // leaves without a return.
        if (canExitWithoutReturnRef.get()) {
          final GroupStatement groupStatement = (GroupStatement)PsiTreeUtil.getChildOfType(function, GroupStatement.class);
          if (groupStatement != null) {
            final PsiElement rBrace = PhpPsiUtil.getChildOfType(groupStatement, PhpTokenTypes.chRBRACE);
            if (rBrace != null) {
              holder.registerProblem(rBrace, PROBLEM_1);
            }
          }
        }
      }
    }
  }

  @Override
  public JComponent createOptionsPanel() {
    // Builds a fresh panel on each call, initialised from and writing to this inspection's flag.
    return new OptionsPanel().getComponent();
  }
}
