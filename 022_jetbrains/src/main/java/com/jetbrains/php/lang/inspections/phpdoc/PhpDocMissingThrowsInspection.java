/*
 * Reports PHP functions and methods whose tagged PHPDoc comment does not document every exception
 * the thrown-exceptions analyzer finds, offering the shared PHPDoc update fix. Three public option
 * fields steer the analyzer: how deep to follow calls and whether runtime and logic exceptions are
 * ignored. checkThrows reads these fields on each check, and OptionsPanel binds them to check
 * boxes. getProfileInstanceFor returns the instance configured in a project's inspection profile,
 * so other code can read those same options.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocMissingThrowsInspection extends PhpInspection {

  private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{
    PhpDocSignatureInspection.UPDATE_PHP_DOC_QUICK_FIX
  };

  private static final String MESSAGE = PhpBundle.message("inspection.doc.throws.problem");

  //options
  public int CALL_TREE_ANALYSIS_DEPTH = 0;
  /**
   * The two ignore flags are passed to the analyzer unchanged on every check, and both default to
   * ignoring.
   */
  public boolean IGNORE_RUNTIME_EXCEPTIONS = true;
  public boolean IGNORE_LOGIC_EXCEPTIONS = true;

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        if (!PhpDocUtil.hasDocCommentWithPHPDocTags(function)) {
          return;
        }
        final PhpDocComment docComment = function.getDocComment();
        if (docComment == null) {
          return;
        }
        if (!checkThrows(docComment, function)) {
          reportMissingThrows(holder, docComment);
        }
      }

      @Override
      public void visitPhpMethod(Method method) {
        if (!PhpDocUtil.hasDocCommentWithPHPDocTags(method)) {
          return;
        }
        final PhpDocComment docComment = method.getDocComment();
        if (docComment == null) {
          return;
        }
        // Only methods are exempt when the comment inherits its documentation; plain functions are
        // still checked.
        if (docComment.hasInheritDocTag()) {
          return;
        }
        if (!checkThrows(docComment, method)) {
          reportMissingThrows(holder, docComment);
        }
      }
    };
  }

  private static void reportMissingThrows(@NotNull ProblemsHolder holder, PhpDocComment docComment) {
    holder.registerProblem(docComment, MESSAGE, FIXES);
  }

  private boolean checkThrows(@NotNull PhpDocComment comment, @NotNull Function function) {
    Project project = function.getProject();
    PhpType[] functionExceptions =
      PhpThrownExceptionsAnalyzer.getExceptionClasses(function, project, CALL_TREE_ANALYSIS_DEPTH, IGNORE_RUNTIME_EXCEPTIONS,
                                                      IGNORE_LOGIC_EXCEPTIONS);
    PhpType[] docExceptions = comment.getExceptionClasses();
    PhpIndex index = PhpIndex.getInstance(project);
    if (functionExceptions.length > 0) {
      nextException:
      for (PhpType functionException : functionExceptions) {
        functionException = functionException.global(function.getProject());
        for (final PhpType docException : docExceptions) {
          if (docException.isConvertibleFrom(functionException, index)) {
            continue nextException;
          }
        }
        return false;
      }
    }
    return true;
  }

  @Nullable
  @Override
  public JComponent createOptionsPanel() {
    // Each call builds a fresh panel whose listeners write straight into this instance's option
    // fields.
    return new OptionsPanel().getContentPane();
  }

  public class OptionsPanel {
    private JPanel myContentPane;
    private JCheckBox myAnalyzeImmediateCallsCheckBox;
    private JCheckBox myIgnoreRuntimeExceptionsBox;
    private JCheckBox myIgnoreLogicExceptionsBox;

    public OptionsPanel() {
      $$$setupUI$$$();
    }

    public JPanel getContentPane() {
      // The box shows checked for any depth above 0, but toggling it writes only 1 or 0, so a
      // stored depth of 2 becomes 1 once the box is checked again.
      myAnalyzeImmediateCallsCheckBox.setSelected(CALL_TREE_ANALYSIS_DEPTH > 0);
      myAnalyzeImmediateCallsCheckBox.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          CALL_TREE_ANALYSIS_DEPTH = myAnalyzeImmediateCallsCheckBox.isSelected() ? 1 : 0;
        }
      });

      myIgnoreRuntimeExceptionsBox.setSelected(IGNORE_RUNTIME_EXCEPTIONS);
      myIgnoreRuntimeExceptionsBox.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          IGNORE_RUNTIME_EXCEPTIONS = myIgnoreRuntimeExceptionsBox.isSelected();
        }
      });

      myIgnoreLogicExceptionsBox.setSelected(IGNORE_LOGIC_EXCEPTIONS);
      myIgnoreLogicExceptionsBox.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          IGNORE_LOGIC_EXCEPTIONS = myIgnoreLogicExceptionsBox.isSelected();
        }
      });
      return myContentPane;
    }

    // builds the form layout: three option check boxes above a vertical spacer
    private void $$$setupUI$$$() {
      JPanel panel = new JPanel();
      myContentPane = panel;
      // Four rows in one column: rows 0 to 2 hold the check boxes in the order created, and row 3
      // holds the spacer. Labels are read from the messages/PhpBundle resource bundle.
      panel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      JCheckBox analyzeCallsBox = new JCheckBox();
      myAnalyzeImmediateCallsCheckBox = analyzeCallsBox;
      $$$loadButtonText$$$(analyzeCallsBox,
                           ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.throws.analyze.calls"));
      panel.add(analyzeCallsBox, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      panel.add(new Spacer(), new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));
      JCheckBox ignoreRuntimeBox = new JCheckBox();
      myIgnoreRuntimeExceptionsBox = ignoreRuntimeBox;
      $$$loadButtonText$$$(ignoreRuntimeBox,
                           ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.throws.ignore.runtime"));
      panel.add(ignoreRuntimeBox, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JCheckBox ignoreLogicBox = new JCheckBox();
      myIgnoreLogicExceptionsBox = ignoreLogicBox;
      $$$loadButtonText$$$(ignoreLogicBox,
                           ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.throws.ignore.logic.exceptions"));
      panel.add(ignoreLogicBox, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    }

    public JComponent $$$getRootComponent$$$() {
      return myContentPane;
    }

    // '&' marks the mnemonic character; "&&" stands for a literal ampersand
    private void $$$loadButtonText$$$(AbstractButton button, String text) {
      StringBuffer result = new StringBuffer();
      boolean haveMnemonic = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;
      // Only the first single '&' sets the mnemonic, and a trailing '&' is dropped. For example,
      // "E&xit" gives the text "Exit" with mnemonic 'x' at index 1, while "A&&B" gives "A&B" with
      // no mnemonic.
      for (int i = 0; i < text.length(); i++) {
        if (text.charAt(i) == '&') {
          i++;
          if (i == text.length()) {
            break;
          }
          if (!haveMnemonic && text.charAt(i) != '&') {
            haveMnemonic = true;
            mnemonic = text.charAt(i);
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

  @Nullable
  public static PhpDocMissingThrowsInspection getProfileInstanceFor(@NotNull PsiElement element) {
    // The tool is looked up by this class's simple name in the element's project profile; null is
    // returned when no tool is found or it is not an instance of this class.
    InspectionProfile inspectionProfile = InspectionProjectProfileManager.getInstance(element.getProject()).getInspectionProfile();
    InspectionToolWrapper toolWrapper = inspectionProfile.getInspectionTool(PhpDocMissingThrowsInspection.class.getSimpleName(), element);
    if (toolWrapper != null) {
      InspectionProfileEntry entry = toolWrapper.getTool();
      if (entry instanceof PhpDocMissingThrowsInspection) {
        return (PhpDocMissingThrowsInspection)entry;
      }
    }
    return null;
  }

}
