/*
 * Finds PHP local variables whose assigned value is never read and reports them as unused symbols.
 * The visitor sends each function, method and namespace, and the whole file when
 * ENABLE_IN_FILE_SCOPE is set, to analyzeScope. analyzeScope walks that scope's control flow
 * forward from its entry point. For every write or reference write, it collects the later accesses
 * to the same name and decides whether any of them reads the value. Public option fields can mute
 * some cases; OptionsPanel writes those fields directly through checkbox listeners, so a change
 * applies to the next analysis run.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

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
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpExitPointInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInstructionImpl;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnusedLocalVariableInspection extends PhpInspection {

  /**
   * Fixed text used for batch runs; on-the-fly runs build a per-variable message instead.
   */
  private static final String ERROR_BATCH = PhpBundle.message("inspection.unused.local.variable.problem.batch");
  /**
   * A call to this function can read every local variable without naming it, so writes made before
   * such a call are skipped while DONT_REPORT_INDIRECT_ACCESS is set.
   */
  private static final String VARIABLE_ACCESS_FUNCTION = "get_defined_vars";

  /**
   * Option fields are public and mutable; analysis reads them through the getters below (this one
   * directly), and the OptionsPanel listeners overwrite them. The defaults skip file-level code
   * and mute the foreach, catch, null-assignment and indirect-access cases, while list() targets
   * are still reported.
   */
  public boolean ENABLE_IN_FILE_SCOPE = false;
  public boolean DONT_REPORT_FOREACH_VALUE = true;
  public boolean DONT_REPORT_CATCH_EXCEPTION = true;
  public boolean DONT_REPORT_INSIDE_LIST = false;
  public boolean DONT_REPORT_ASSIGNMENT_TO_NULL = true;
  public boolean DONT_REPORT_INDIRECT_ACCESS = true;

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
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
      public void visitPhpFile(PhpFile phpFile) {
        // File-level code is analysed as its own scope only on request; otherwise the default file
        // visit runs instead.
        if (ENABLE_IN_FILE_SCOPE) {
          analyzeScope(phpFile, holder, isOnTheFly);
        } else {
          super.visitPhpFile(phpFile);
        }
      }
    };
    return visitor;
  }


  /**
   * One traversal per scope holder; the set and the Ref created here are shared by every callback
   * of that traversal, so their contents never carry over to another scope.
   */
  private void analyzeScope(@NotNull final PhpScopeHolder scopeHolder, @NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    final PhpControlFlow controlFlow = scopeHolder.getControlFlow();
    // Static declarations that were found unused, so later unused writes to the same static
    // variable are reported too.
    final Set<PhpAccessVariableInstruction> unusedStatic = new HashSet<PhpAccessVariableInstruction>();
    // Lazily filled cache of the last get_defined_vars() call; null means the scan has not run yet
    // for this scope.
    final Ref<PhpInstructionImpl> haveIndirectAccess = new Ref<PhpInstructionImpl>(null);
    // start from the top of the scope
    PhpControlFlowUtil.processSuccessors(controlFlow.getEntryPoint(), false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        // if this variable has a write access ie. assignment or parameter definition
        if (instruction.getAccess().isWrite()) {
          // The indirect-access check runs before any other work, so writes that can be seen
          // through get_defined_vars() are never reported while the option is on.
          if (isDontReportIndirectAccess() && haveIndirectAccess(instruction)) {
            return true;
          }

          final PhpPsiElement variable = instruction.getAnchor();
          CharSequence variableName = instruction.getVariableName();
          // get all following accesses
          PhpAccessVariableInstruction[] followingVariableAccessInstructions =
            PhpControlFlowUtil.getFollowingVariableAccessInstructions(instruction, variableName, true);

          // Starts as unused and flips on the first later access that may read the value;
          // caseDescription records which kind of "unused" applies and is shown only in on-the-fly
          // messages.
          boolean unused = true;
          String caseDescription = "";
          // if there are not any following accesses
          if (followingVariableAccessInstructions.length == 0) {
            // this variable is never used
            caseDescription = PhpBundle.message("inspection.unused.local.variable.problem.case1");
          } else {
            // Pure overwrites keep the value unused. For example, "$a = 1; $a = 2;" leaves only a
            // write after the first line, so it is reported with case2. "$a = 1; echo $a;" is a
            // read, and "$a = 1; $a[] = 2;" has an ArrayAccessExpression parent, so neither of
            // those is reported.
            for (PhpAccessVariableInstruction followingVariableAccess : followingVariableAccessInstructions) {
              if (!(followingVariableAccess.getAccess().isWrite() || followingVariableAccess.getAccess().isWriteRef()) || followingVariableAccess.getAccess().isReadWrite() || followingVariableAccess.getAnchor().getParent() instanceof ArrayAccessExpression) {// if the access is not writing, is writing and reading, or is an array element access
                unused = false;
                break;
              }
              caseDescription = PhpBundle.message("inspection.unused.local.variable.problem.case2");
            }
          }
          // Even an unused value is kept quiet when another part of the scope takes a reference to
          // the variable, or when the name is a PHP superglobal, whose writes are visible outside
          // the scope.
          if (
            unused &&
            // and this variable is not referenced
            !PhpControlFlowUtil.isReferenced(scopeHolder, instruction) &&
            // and it is not a super global variable
            !PhpLangUtil.isSuperGlobal(variableName)
            // then it does not make sense - report a problem
          ) {
            // A write to a static variable is judged through its static declaration. The
            // declaration itself is reported and remembered when it is unused. A later write is
            // reported only if that declaration was remembered as unused; otherwise the whole
            // write is skipped.
            PhpAccessVariableInstruction staticAccess = getStaticAccess(instruction);
            // for static variables only an unused declaration is reported
            if (staticAccess != null) {
              if (staticAccess == instruction) {
                unusedStatic.add(instruction);// blame the declaration itself
              } else if (!unusedStatic.contains(staticAccess)) {// the declaration is used, skip later writes
                return true;
              }
            }

            // The following checks look at the syntax element that contains the written variable
            // to mute the cases selected in the options.
            PsiElement variableParent = variable.getParent();

            if (isDontReportUnusedCatchException() && variableParent instanceof Catch) {
              return true;
            }

            // Only foreach loops with more than one variable, such as a key and a value, are
            // muted. A single-variable loop like "foreach ($xs as $x)" is still reported when $x
            // is unused.
            if (isDontReportForeachValue() && variableParent instanceof ForeachStatement) {
              List<Variable> variables = ((ForeachStatement) variableParent).getVariables();
              if (variables.size() > 1) {
                if (variable instanceof Variable && variables.contains((Variable) variable)) {
                  return true;
                }
              }
            }

            if (isDontReportInsideList() && variableParent instanceof MultiassignmentExpression) {
              return true;
            }

            // Assignments whose right-hand side is a null literal, such as "$a = null;", are muted
            // because they usually clear a value rather than store one.
            if(isDontReportAssignmentToNull() && variableParent instanceof AssignmentExpression) {
              AssignmentExpression assignmentExpression = (AssignmentExpression) variableParent;
              PsiElement value = assignmentExpression.getValue_2();
              if(PhpCodeInsightUtil.isNull(value)) {
                return true;
              }
            }


            // Both modes highlight the variable like an unused symbol with no quick fixes; only
            // the on-the-fly message names the variable and the case.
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
        } else if (instruction.getAccess().isWriteRef()) {

          // A reference write such as "$b = &$a" is judged by a narrower test: there is no
          // isReferenced check and none of the mute options applies here.
          final PhpPsiElement variable = instruction.getAnchor();
          CharSequence variableName = instruction.getVariableName();
          // get all following accesses
          PhpAccessVariableInstruction[] followingVariableAccessInstructions =
            PhpControlFlowUtil.getFollowingVariableAccessInstructions(instruction, variableName, true);

          boolean unused = true;
          String caseDescription = "";
          // if there are not any following accesses
          if (followingVariableAccessInstructions.length == 0) {
            // this variable is never used
            caseDescription = PhpBundle.message("inspection.unused.local.variable.problem.case3");
          } else {
            // Any later access except another plain reference write counts as a use; a reference
            // write counts as a use only when it sits inside an array access.
            for (PhpAccessVariableInstruction followingVariableAccess : followingVariableAccessInstructions) {
              if (!followingVariableAccess.getAccess().isWriteRef() || followingVariableAccess.getAnchor().getParent() instanceof ArrayAccessExpression) {// if the access is not a reference write or is an array element access
                unused = false;
                break;
              }
              caseDescription = PhpBundle.message("inspection.unused.local.variable.problem.case4");
            }
          }
          // Apart from the superglobal check, nothing else can stop a reference write from being
          // reported once no later access uses it.
          if (unused && !PhpLangUtil.isSuperGlobal(variableName)) {
            // then it does not make sense - report a problem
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

        // Returning true keeps processSuccessors going, so every access instruction in the scope
        // is visited.
        return true;
      }

      // Answers whether a get_defined_vars() call comes after the given instruction, using the
      // instruction numbers of the control flow.
      private boolean haveIndirectAccess(PhpAccessVariableInstruction instruction) {
        if (haveIndirectAccess.isNull()) {
          // scan the following instructions for the last get_defined_vars() call
          PhpExitPointInstructionImpl tail = new PhpExitPointInstructionImpl();
          haveIndirectAccess.set(tail);
          // The scan starts at the first write that needed the check, and its result is reused for
          // every later write in the same scope.
          PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
            @Override
            public boolean processInstruction(PhpInstruction instruction) {
              if (instruction instanceof PhpCallInstruction) {
                FunctionReference reference = ((PhpCallInstruction) instruction).getFunctionReference();
                CharSequence functionName = reference.getNameCS();
                // Each matching call overwrites the Ref, so the call processed last is the one
                // that is kept.
                if (PhpLangUtil.equalsFunctionNames(functionName, VARIABLE_ACCESS_FUNCTION)) {
                  haveIndirectAccess.set((PhpInstructionImpl) instruction);
                }
              }
              return true;
            }
          });
        }

        // A write whose number is lower than that of the kept call counts as reachable by it and
        // is skipped.
        return haveIndirectAccess.get().myNumber > ((PhpInstructionImpl) instruction).myNumber;
      }
    });
  }

  @Nullable
  private static PhpAccessVariableInstruction getStaticAccess(@NotNull PhpAccessVariableInstruction accessInstruction) {
    final Ref<PhpAccessVariableInstruction> isStaticFound = new Ref<PhpAccessVariableInstruction>();
    PhpControlFlowUtil.processPreviousVariableAccesses(accessInstruction, true, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        PhpPsiElement anchor = instruction.getAnchor();
        PsiElement parent = anchor.getParent();
        if (parent != null && parent.getParent() instanceof PhpStaticStatement) {
          isStaticFound.set(instruction);
          // Returning false stops the backward walk at the nearest static declaration.
          return false;
        }
        return true;
      }
    });
    return isStaticFound.get();
  }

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

  public boolean isDontReportIndirectAccess() {
    return DONT_REPORT_INDIRECT_ACCESS;
  }

  /**
   * A new panel is built for each request, and each one is bound to this inspection instance's
   * option fields.
   */
  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }

  /**
   * Inner class, so its listeners can write the enclosing inspection's option fields directly.
   */
  public class OptionsPanel {
      private JPanel myOptionsPanel;
      private JCheckBox myEnableInFileScopeCheckBox;
      private JCheckBox myDontReportForeachValueCheckBox;
      private JCheckBox myDontReportUnusedCatchExceptionCheckBox;
      private JCheckBox myDontReportInsideListCheckBox;
      private JCheckBox myDontReportAssignmentToNull;
      private JCheckBox myDontReportIndirectAccess;

      public OptionsPanel() {
          // The components must be built before the fields are read. The setSelected(false) calls
          // inside setup are then replaced by the current option values below.
          $$$setupUI$$$();
          myEnableInFileScopeCheckBox.setSelected(ENABLE_IN_FILE_SCOPE);
          // The file-scope box reacts to action events, while the other boxes listen to model
          // changes; either way the new state is copied into the field at once.
          myEnableInFileScopeCheckBox.addActionListener(new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent e) {
                  ENABLE_IN_FILE_SCOPE = myEnableInFileScopeCheckBox.isSelected();
              }
          });

          myDontReportForeachValueCheckBox.setSelected(DONT_REPORT_FOREACH_VALUE);
          myDontReportForeachValueCheckBox.getModel().addChangeListener(new ChangeListener() {
              @Override
              public void stateChanged(ChangeEvent e) {
                  DONT_REPORT_FOREACH_VALUE = myDontReportForeachValueCheckBox.isSelected();
              }
          });

          myDontReportUnusedCatchExceptionCheckBox.setSelected(DONT_REPORT_CATCH_EXCEPTION);
          myDontReportUnusedCatchExceptionCheckBox.getModel().addChangeListener(new ChangeListener() {
              @Override
              public void stateChanged(ChangeEvent e) {
                  DONT_REPORT_CATCH_EXCEPTION = myDontReportUnusedCatchExceptionCheckBox.isSelected();
              }
          });

          myDontReportInsideListCheckBox.setSelected(DONT_REPORT_INSIDE_LIST);
          myDontReportInsideListCheckBox.getModel().addChangeListener(new ChangeListener() {
              @Override
              public void stateChanged(ChangeEvent e) {
                  DONT_REPORT_INSIDE_LIST = myDontReportInsideListCheckBox.isSelected();
              }
          });

          myDontReportAssignmentToNull.setSelected(DONT_REPORT_ASSIGNMENT_TO_NULL);
          myDontReportAssignmentToNull.getModel().addChangeListener(new ChangeListener() {
              @Override
              public void stateChanged(ChangeEvent e) {
                  DONT_REPORT_ASSIGNMENT_TO_NULL = myDontReportAssignmentToNull.isSelected();
              }
          });

          myDontReportIndirectAccess.setSelected(DONT_REPORT_INDIRECT_ACCESS);
          myDontReportIndirectAccess.getModel().addChangeListener(new ChangeListener() {
              @Override
              public void stateChanged(ChangeEvent e) {
                  DONT_REPORT_INDIRECT_ACCESS = myDontReportIndirectAccess.isSelected();
              }
          });
      }

      public JPanel getComponent() {
          return myOptionsPanel;
      }

      private void $$$setupUI$$$() {
          JPanel panel = new JPanel();
          myOptionsPanel = panel;
          // Seven rows in one column: six checkboxes in rows 0 to 5, with the file-scope box
          // first, and a spacer in row 6 that takes the remaining height.
          panel.setLayout(new GridLayoutManager(7, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));

          JCheckBox foreachBox = new JCheckBox();
          myDontReportForeachValueCheckBox = foreachBox;
          // Labels come from the PhpBundle resource bundle, and the mnemonic for each label is
          // taken from its '&' marker.
          $$$loadButtonText$$$(foreachBox, ResourceBundle.getBundle("messages/PhpBundle")
                  .getString("inspection.unused.local.variable.option.description.foreach"));
          foreachBox.setSelected(false);
          panel.add(foreachBox, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));

          panel.add(new Spacer(), new GridConstraints(6, 0, 1, 1, 0, 2, 1, 6, null, null, null));

          JCheckBox catchBox = new JCheckBox();
          myDontReportUnusedCatchExceptionCheckBox = catchBox;
          $$$loadButtonText$$$(catchBox, ResourceBundle.getBundle("messages/PhpBundle")
                  .getString("inspection.unused.local.variable.option.description.catch"));
          panel.add(catchBox, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));

          JCheckBox listBox = new JCheckBox();
          myDontReportInsideListCheckBox = listBox;
          $$$loadButtonText$$$(listBox, ResourceBundle.getBundle("messages/PhpBundle")
                  .getString("inspection.unused.local.variable.option.description.list"));
          panel.add(listBox, new GridConstraints(3, 0, 1, 1, 8, 0, 3, 0, null, null, null));

          JCheckBox fileScopeBox = new JCheckBox();
          myEnableInFileScopeCheckBox = fileScopeBox;
          $$$loadButtonText$$$(fileScopeBox, ResourceBundle.getBundle("messages/PhpBundle")
                  .getString("inspection.unused.local.variable.option.description.file.scope"));
          fileScopeBox.setSelected(false);
          panel.add(fileScopeBox, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));

          JCheckBox nullBox = new JCheckBox();
          myDontReportAssignmentToNull = nullBox;
          $$$loadButtonText$$$(nullBox, ResourceBundle.getBundle("messages/PhpBundle")
                  .getString("inspection.unused.local.variable.option.description.null"));
          panel.add(nullBox, new GridConstraints(4, 0, 1, 1, 8, 0, 3, 0, null, null, null));

          JCheckBox indirectAccessBox = new JCheckBox();
          myDontReportIndirectAccess = indirectAccessBox;
          $$$loadButtonText$$$(indirectAccessBox, ResourceBundle.getBundle("messages/PhpBundle")
                  .getString("inspection.unused.local.variable.option.indirect.access"));
          panel.add(indirectAccessBox, new GridConstraints(5, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      }

      public JComponent $$$getRootComponent$$$() {
          return myOptionsPanel;
      }

      // sets the button text, treating the first single '&' as the mnemonic marker
      private void $$$loadButtonText$$$(AbstractButton button, String text) {
          StringBuffer buffer = new StringBuffer();
          boolean haveMnemonic = false;
          char mnemonic = '\0';
          int mnemonicIndex = -1;
          for (int index = 0; index < text.length(); index++) {
              if (text.charAt(index) == '&') {
                  // Skips the marker so that the character after it is appended; if the marker was
                  // the last character, the loop ends without appending anything.
                  index++;
                  if (index == text.length()) {
                      break;
                  }
                  if (!haveMnemonic && text.charAt(index) != '&') {
                      haveMnemonic = true;
                      mnemonic = text.charAt(index);
                      // The index is the buffer length so far, which is the mnemonic's position in
                      // the text shown with the markers removed.
                      mnemonicIndex = buffer.length();
                  }
              }
              buffer.append(text.charAt(index));
          }
          button.setText(buffer.toString());
          if (haveMnemonic) {
              button.setMnemonic(mnemonic);
              button.setDisplayedMnemonicIndex(mnemonicIndex);
          }
      }
  }
}
