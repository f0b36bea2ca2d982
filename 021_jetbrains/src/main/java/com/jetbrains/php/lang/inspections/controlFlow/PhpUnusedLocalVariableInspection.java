/*
 * Reports PHP local variables whose assigned value is never read afterwards. It walks the control
 * flow of each function, method and namespace, and of the whole file when that option is on. For
 * every write or by-reference write, it inspects the later accesses of the same variable and flags
 * the write when none of them reads it. Referenced variables, superglobals and cases matched by
 * the option flags are skipped. The public boolean fields hold those options, and the inner Swing
 * panel binds one checkbox to each field.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.containers.HashSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnusedLocalVariableInspection extends PhpInspection {

  static final private String DISPLAY_NAME = "Unused local variable";
  /**
   * Resolved once when the class loads; batch runs report this fixed text, while on-the-fly runs
   * build a message with the variable name and a case description.
   */
  static final private String ERROR_BATCH = PhpBundle.message("inspection.unused.local.variable.problem.batch");

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    //noinspection DialogTitleCapitalization
    return DISPLAY_NAME;
  }

  @NotNull
  @Override
  public String[] getGroupPath() {
    return GROUP_PATH_UNUSED;
  }

  @NotNull
  @Override
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WEAK_WARNING;
  }


  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    // Each scope holder is analysed on its own, so a function nested in a namespace gets its own
    // pass over its own control flow.
    PhpElementVisitor visitor = new PhpElementVisitor() {

      @Override
      public void visitPhpFunction(Function function) {
        analyzeScope(function, holder, isOnTheFly);
      }

      @Override
      public void visitPhpMethod(Method method) {
        analyzeScope(method, holder, isOnTheFly);
      }

      @Override
      public void visitPhpNamespace(PhpNamespace namespace) {
        analyzeScope(namespace, holder, isOnTheFly);
      }

      @Override
      public void visitPhpFile(PhpFile file) {
        // File-level code is analysed only when the option is on; otherwise the base visitor's
        // handling of files applies.
        if (ENABLE_IN_FILE_SCOPE) {
          analyzeScope(file, holder, isOnTheFly);
        } else {
          super.visitPhpFile(file);
        }
      }
    };
    return visitor;
  }


  /**
   * One traversal from the scope's entry point visits every variable access instruction. The
   * unusedStatic set lives only for this call and is shared by all instructions of one scope, so
   * static-variable decisions made early in the walk affect later writes.
   */
  private void analyzeScope(@NotNull final PhpScopeHolder scopeHolder, @NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    final PhpControlFlow controlFlow = scopeHolder.getControlFlow();
    final Set<PhpAccessVariableInstruction> unusedStatic = new HashSet<>();
    PhpControlFlowUtil.processSuccessors(controlFlow.getEntryPoint(), false, new PhpInstructionProcessor() {
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (instruction.getAccess().isWrite()) {
          PhpPsiElement variable = instruction.getAnchor();
          String variableName = instruction.getVariableName();
          // Later accesses of the same variable name reachable from this write; what counts as
          // "used" is decided from these alone.
          PhpAccessVariableInstruction[] followingVariableAccessInstructions =
            PhpControlFlowUtil.getFollowingVariableAccessInstructions(instruction, variableName, true);
          boolean unused = true;
          String caseDescription = "";
          // No later access at all means the value is simply dropped, which is reported as the
          // first case.
          if (followingVariableAccessInstructions.length == 0) {
            caseDescription = PhpBundle.message("inspection.unused.local.variable.problem.case1");
          } else {
            for (PhpAccessVariableInstruction followingVariableAccess : followingVariableAccessInstructions) {
              // A later access counts as a mere overwrite only if it writes or rebinds by
              // reference, is not a read-write access, and is not the base of an array access. For
              // example, in $x = 1; $x = 2; the follower is a pure write, so the loop continues
              // and case 2 is reported. In $x = []; $x[] = 1; the follower's parent is an
              // ArrayAccessExpression, so the first write counts as used.
              if ((followingVariableAccess.getAccess().isWrite() || followingVariableAccess.getAccess().isWriteRef()) &&
                  !followingVariableAccess.getAccess().isReadWrite() &&
                  !(followingVariableAccess.getAnchor().getParent() instanceof ArrayAccessExpression)) {
                continue;
              }
              // Any other follower reads the value, so the first such access settles the write as
              // used and the loop stops.
              unused = false;
              break;
            }
            if (unused) {
              caseDescription = PhpBundle.message("inspection.unused.local.variable.problem.case2");
            }
          }
          if (unused) {
            // Superglobals are exempt because writes to them are visible outside the scope.
            if (!PhpControlFlowUtil.isReferenced(scopeHolder, instruction) && !PhpLangUtil.isSuperGlobal(variableName)) {
              // The nearest earlier access declared in a static statement, or null. If that access
              // is this very instruction, it is recorded as an unused static and reported. A later
              // write to a static is reported only if its declaration was already recorded;
              // otherwise it is skipped. This relies on the walk reaching the declaration before
              // the writes that follow it.
              PhpAccessVariableInstruction staticAccess = getStaticAccess(instruction);
              if (staticAccess != null) {
                if (staticAccess == instruction) {
                  unusedStatic.add(instruction);
                } else if (!unusedStatic.contains(staticAccess)){
                  return true;
                }
              }
              final PsiElement variableParent = variable.getParent();
              if (isDontReportUnusedCatchException() && variableParent instanceof Catch) {
                return true;
              }
              // Skips only the value of a keyed foreach, e.g. $v in foreach ($a as $k => $v); a
              // foreach without a key is still reported.
              if (isDontReportForeachValue() && variableParent instanceof ForeachStatement &&
                  ((ForeachStatement) variableParent).getKey() != null &&
                  (((ForeachStatement) variableParent).getValue() == variable)) {
                return true;
              }
              if (isDontReportInsideList() && variableParent instanceof MultiassignmentExpression) {
                return true;
              }
              // With this option on, an assignment such as $x = null; is taken as an intentional
              // reset and not reported.
              if (isDontReportAssignmentToNull() && variableParent instanceof AssignmentExpression) {
                final AssignmentExpression assignmentExpression = (AssignmentExpression)variableParent;
                final PsiElement value = assignmentExpression.getValue();
                if (PhpCodeInsightUtil.isNull(value)) {
                  return true;
                }
              }
              // No quick fixes are offered in either mode; only the message text differs.
              if (isOnTheFly) {
                holder.registerProblem(
                  variable,
                  PhpBundle.message("inspection.unused.local.variable.problem", instruction.getVariableName(), caseDescription),
                  ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                  LocalQuickFix.EMPTY_ARRAY
                );
              } else {
                holder.registerProblem(
                  variable,
                  ERROR_BATCH,
                  ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                  LocalQuickFix.EMPTY_ARRAY
                );
              }
            }
          }
        } else if (instruction.getAccess().isWriteRef()) {
          PhpPsiElement variable = instruction.getAnchor();
          String variableName = instruction.getVariableName();
          PhpAccessVariableInstruction[] followingVariableAccessInstructions =
            PhpControlFlowUtil.getFollowingVariableAccessInstructions(instruction, variableName, true);
          boolean unused = true;
          String caseDescription = "";
          if (followingVariableAccessInstructions.length == 0) {
            caseDescription = PhpBundle.message("inspection.unused.local.variable.problem.case3");
          } else {
            for (PhpAccessVariableInstruction followingVariableAccess : followingVariableAccessInstructions) {
              if (followingVariableAccess.getAccess().isWriteRef() &&
                  !(followingVariableAccess.getAnchor().getParent() instanceof ArrayAccessExpression)) {
                // Set whenever a rebinding is seen; if the loop later breaks on a use, the
                // description is never shown because unused becomes false.
                caseDescription = PhpBundle.message("inspection.unused.local.variable.problem.case4");
                continue;
              }
              unused = false;
              break;
            }
          }
          if (unused) {
            // Unlike the write branch, only superglobals are exempt here; references, statics and
            // the option flags are not consulted.
            if (!PhpLangUtil.isSuperGlobal(variableName)) {
              if (isOnTheFly) {
                holder.registerProblem(
                  variable,
                  PhpBundle.message("inspection.unused.local.variable.problem", instruction.getVariableName(), caseDescription),
                  ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                  LocalQuickFix.EMPTY_ARRAY
                );
              } else {
                holder.registerProblem(
                  variable,
                  ERROR_BATCH,
                  ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                  LocalQuickFix.EMPTY_ARRAY
                );
              }
            }
          }

        }
        // Returning true keeps the traversal going, so every access instruction in the scope is
        // examined.
        return true;
      }
    });
  }

  /**
   * Walks backwards over earlier accesses of the same variable. It stops at the first one whose
   * anchor sits directly in a PhpStaticStatement and returns it, or returns null when none is
   * found.
   */
  @Nullable
  private static PhpAccessVariableInstruction getStaticAccess(@NotNull PhpAccessVariableInstruction accessInstruction) {
    // A Ref carries the result out of the anonymous processor, which cannot assign a local
    // variable.
    final Ref<PhpAccessVariableInstruction> isStaticFound = new Ref<>();
    PhpControlFlowUtil.processPreviousVariableAccesses(accessInstruction, true, new PhpInstructionProcessor() {
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        PhpPsiElement anchor = instruction.getAnchor();
        PsiElement parent = anchor.getParent();
        if (parent instanceof PhpStaticStatement) {
          isStaticFound.set(instruction);
          // Returning false stops the walk, so the nearest static declaration wins over any
          // earlier one.
          return false;
        }
        return true;
      }
    });

    return isStaticFound.get();
  }

  /**
   * Public mutable options that the analysis reads through getters and the panel listeners write.
   * By default file scope is off, the foreach, catch and null exemptions are on, and the list
   * exemption is off.
   */
  public boolean ENABLE_IN_FILE_SCOPE = false;
  public boolean DONT_REPORT_FOREACH_VALUE = true;
  public boolean DONT_REPORT_CATCH_EXCEPTION = true;
  public boolean DONT_REPORT_INSIDE_LIST = false;
  public boolean DONT_REPORT_ASSIGNMENT_TO_NULL = true;

  public boolean isDontReportForeachValue() {
    return DONT_REPORT_FOREACH_VALUE;
  }

  public boolean isDontReportUnusedCatchException() {
    return DONT_REPORT_CATCH_EXCEPTION;
  }

  public boolean isDontReportInsideList() {
    return DONT_REPORT_INSIDE_LIST;
  }

  public boolean isDontReportAssignmentToNull() {
    return DONT_REPORT_ASSIGNMENT_TO_NULL;
  }


  /**
   * Builds a fresh panel on each call, bound to this inspection instance's fields.
   */
  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }

  /**
   * Non-static inner class, so its listeners write straight into the enclosing inspection's option
   * fields.
   */
  public class OptionsPanel {
    private JPanel myOptionsPanel;
    private JCheckBox myEnableInFileScopeCheckBox;
    private JCheckBox myDontReportForeachValueCheckBox;
    private JCheckBox myDontReportUnusedCatchExceptionCheckBox;
    private JCheckBox myDontReportInsideListCheckBox;
    private JCheckBox myDontReportAssignmentToNull;

    /**
     * The UI setup must run first because it creates the checkboxes used below. Each box is then
     * set from its field before its listener is attached, so the initial setSelected does not
     * write back. The file-scope box uses an action listener; the others listen on their button
     * model's change events.
     */
    public OptionsPanel() {
      $$$setupUI$$$();
      myEnableInFileScopeCheckBox.setSelected(ENABLE_IN_FILE_SCOPE);
      myEnableInFileScopeCheckBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          ENABLE_IN_FILE_SCOPE = myEnableInFileScopeCheckBox.isSelected();
        }
      });
      myDontReportForeachValueCheckBox.setSelected(DONT_REPORT_FOREACH_VALUE);
      myDontReportForeachValueCheckBox.getModel().addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          DONT_REPORT_FOREACH_VALUE = myDontReportForeachValueCheckBox.isSelected();
        }
      });
      myDontReportUnusedCatchExceptionCheckBox.setSelected(DONT_REPORT_CATCH_EXCEPTION);
      myDontReportUnusedCatchExceptionCheckBox.getModel().addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          DONT_REPORT_CATCH_EXCEPTION = myDontReportUnusedCatchExceptionCheckBox.isSelected();
        }
      });
      myDontReportInsideListCheckBox.setSelected(DONT_REPORT_INSIDE_LIST);
      myDontReportInsideListCheckBox.getModel().addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          DONT_REPORT_INSIDE_LIST = myDontReportInsideListCheckBox.isSelected();
        }
      });
      myDontReportAssignmentToNull.setSelected(DONT_REPORT_ASSIGNMENT_TO_NULL);
      myDontReportAssignmentToNull.getModel().addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          DONT_REPORT_ASSIGNMENT_TO_NULL = myDontReportAssignmentToNull.isSelected();
        }
      });
    }

    public JPanel getComponent() {
      return myOptionsPanel;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
      myOptionsPanel = new JPanel();
      // Six rows in one column: rows 0 to 4 hold the file-scope, foreach, catch, list and null
      // checkboxes, and row 5 holds a spacer.
      myOptionsPanel.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      myDontReportForeachValueCheckBox = new JCheckBox();
      // This initial state is overwritten by the constructor with the current field value.
      myDontReportForeachValueCheckBox.setSelected(false);
      // Labels come from the messages/PhpBundle resource bundle; a missing key makes getString
      // throw MissingResourceException.
      this.$$$loadButtonText$$$(myDontReportForeachValueCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.unused.local.variable.option.description.foreach"));
      myOptionsPanel.add(myDontReportForeachValueCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      final Spacer spacer1 = new Spacer();
      // The spacer wants to grow vertically, which keeps the checkboxes packed at the top of the
      // panel.
      myOptionsPanel.add(spacer1, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
      myDontReportUnusedCatchExceptionCheckBox = new JCheckBox();
      this.$$$loadButtonText$$$(myDontReportUnusedCatchExceptionCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.unused.local.variable.option.description.catch"));
      myOptionsPanel.add(myDontReportUnusedCatchExceptionCheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      myDontReportInsideListCheckBox = new JCheckBox();
      this.$$$loadButtonText$$$(myDontReportInsideListCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.unused.local.variable.option.description.list"));
      myOptionsPanel.add(myDontReportInsideListCheckBox, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      myEnableInFileScopeCheckBox = new JCheckBox();
      myEnableInFileScopeCheckBox.setSelected(false);
      this.$$$loadButtonText$$$(myEnableInFileScopeCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.unused.local.variable.option.description.file.scope"));
      myOptionsPanel.add(myEnableInFileScopeCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      myDontReportAssignmentToNull = new JCheckBox();
      this.$$$loadButtonText$$$(myDontReportAssignmentToNull, ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.unused.local.variable.option.description.null"));
      myOptionsPanel.add(myDontReportAssignmentToNull, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
      return myOptionsPanel;
    }

    /**
     * @noinspection ALL
     */
    private void $$$loadButtonText$$$(AbstractButton component, String text) {
      // Strips '&' markers from the label and takes the character after the first single '&' as
      // the mnemonic. For example, "Don't report &list" becomes "Don't report list" with mnemonic
      // 'l' at display index 13. "&&" produces a literal '&', a trailing '&' is dropped, and only
      // the first mnemonic is kept.
      StringBuffer result = new StringBuffer();
      boolean haveMnemonic = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;
      for (int i = 0; i < text.length(); i++) {
        if (text.charAt(i) == '&') {
          i++;
          if (i == text.length()) break;
          if (!haveMnemonic && text.charAt(i) != '&') {
            haveMnemonic = true;
            mnemonic = text.charAt(i);
            // The index is taken from the output length, so earlier removed '&' characters do not
            // shift it.
            mnemonicIndex = result.length();
          }
        }
        result.append(text.charAt(i));
      }
      component.setText(result.toString());
      // Without a marker the button keeps no mnemonic; only the plain text is set.
      if (haveMnemonic) {
        component.setMnemonic(mnemonic);
        component.setDisplayedMnemonicIndex(mnemonicIndex);
      }
    }

  }
}
