/*
 * Reports PHP constants, functions, classes, methods, fields and class constants that lack a doc
 * comment, highlighting the element's name and offering a fix that generates one. buildVisitor
 * returns a visitor whose per-kind callbacks read the public CHECK_* flags and hand the element to
 * checkElement with a kind-specific batch message. checkElement skips any Function that takes no
 * parameters and whose resolved return type is void or empty. The nested OptionsPanel seeds one
 * checkbox from each flag and writes the flag back when the checkbox changes, so the settings UI
 * and the visitor share those fields. The inspection is off by default.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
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

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpMissingDocCommentInspection extends PhpInspection {

  /**
   * One fix instance, reused by every problem this inspection registers through FIXES.
   */
  public static final GeneratePhpDocQuickFix GENERATE_PHP_DOC_QUICK_FIX = new GeneratePhpDocQuickFix();

  /**
   * Passed to every registerProblem call, so each reported element offers the same doc-generating
   * fix.
   */
  private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{
    GENERATE_PHP_DOC_QUICK_FIX
  };

  public static final String DISPLAY_NAME = PhpBundle.message("inspection.missing.doc.comment");

  /**
   * The editor gets one generic message; the batch messages fill the same bundle key with the
   * element kind, so batch results tell the kinds apart.
   */
  private static final String ERROR_ON_THE_FLY = PhpBundle.message("inspection.missing.doc.comment.problem");
  private static final String ERROR_BATCH_CONSTANT = PhpBundle.message("inspection.missing.doc.comment.problem.batch", "constant");
  private static final String ERROR_BATCH_FUNCTION = PhpBundle.message("inspection.missing.doc.comment.problem.batch", "function");
  private static final String ERROR_BATCH_CLASS = PhpBundle.message("inspection.missing.doc.comment.problem.batch", "class");
  private static final String ERROR_BATCH_METHOD = PhpBundle.message("inspection.missing.doc.comment.problem.batch", "method");
  private static final String ERROR_BATCH_FIELD = PhpBundle.message("inspection.missing.doc.comment.problem.batch", "field");
  private static final String ERROR_BATCH_CLASS_CONSTANT = PhpBundle.message("inspection.missing.doc.comment.problem.batch", "class constant");

  public @Nls @NotNull
  String getDisplayName() {
    return DISPLAY_NAME;
  }

  public @NotNull String[] getGroupPath() {
    return GROUP_PATH_PHPDOC;
  }

  @Override
  public boolean isEnabledByDefault() {
    // Users must switch the inspection on before it reports anything.
    return false;
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    // The anonymous visitor captures holder and isOnTheFly, and it reads the CHECK_* flags at
    // visit time, so a change made in the options panel applies from the next run.
    PsiElementVisitor visitor = new PhpElementVisitor() {

      @Override
      public void visitPhpConstant(Constant constant) {
        if (CHECK_CONSTANT) {
          checkElement(constant, ERROR_BATCH_CONSTANT, holder, isOnTheFly);
        }
      }

      @Override
      public void visitPhpFunction(Function function) {
        if (CHECK_FUNCTION) {
          checkElement(function, ERROR_BATCH_FUNCTION, holder, isOnTheFly);
        }
      }

      @Override
      public void visitPhpClass(PhpClass clazz) {
        if (CHECK_CLASS) {
          checkElement(clazz, ERROR_BATCH_CLASS, holder, isOnTheFly);
        }
      }

      @Override
      public void visitPhpMethod(Method method) {
        if (CHECK_METHOD) {
          checkElement(method, ERROR_BATCH_METHOD, holder, isOnTheFly);
        }
      }

      @Override
      public void visitPhpField(Field field) {
        // Class constants arrive here as Field, and isConstant splits them off. A class constant
        // is governed only by CHECK_CLASS_CONSTANT and never by CHECK_FIELD.
        if (field.isConstant()) {
          if (CHECK_CLASS_CONSTANT) {
            checkElement(field, ERROR_BATCH_CLASS_CONSTANT, holder, isOnTheFly);
          }
        } else if (CHECK_FIELD) {
          checkElement(field, ERROR_BATCH_FIELD, holder, isOnTheFly);
        }
      }
    };

    return visitor;
  }

  /**
   * Registers at most one problem per element, anchored on its name. In the editor it uses the
   * generic message, in batch mode the kind-specific one.
   */
  private static void checkElement(
    @NotNull PhpNamedElement namedElement,
    @NotNull String batchErrorMessage,
    @NotNull ProblemsHolder holder,
    boolean isOnTheFly
  ) {
    // Only Function instances are filtered by need. Classes, fields and constants are reported
    // whenever their doc comment is missing.
    if (namedElement instanceof Function && !isDocCommentNeededFor((Function)namedElement)) {
      return;
    }

    if (namedElement.getDocComment() == null) {
      ASTNode nameNode = namedElement.getNameNode();

      // With no name node there is nothing to highlight, so the missing comment goes unreported.
      if (nameNode != null) {
        holder.registerProblem(
          nameNode.getPsi(),
          isOnTheFly ? ERROR_ON_THE_FLY : batchErrorMessage,
          FIXES
        );
      }
    }
  }

  /**
   * Returns true when the function has parameters, or when it has none but returns something.
   * Examples: f($a) gives true; g() whose type resolves to "void" gives false; h() with no
   * inferred type gives false; k() returning int gives true.
   */
  private static boolean isDocCommentNeededFor(Function function) {
    Parameter[] parameters = function.getParameters();

    // A null parameter array is treated the same as an empty one.
    if ((parameters != null) && parameters.length > 0) {
      return true;
    }

    PhpType returnType = function.getType();
    // The type is resolved in the project's context before its text is compared with "void" and
    // before the emptiness check.
    returnType = returnType.global(function.getProject());

    if ("void".equals(returnType.toString()) || returnType.isEmpty()) {
      return false;
    }

    return true;
  }

  /**
   * Defaults check functions, classes and methods, and leave constants, fields and class constants
   * off. The visitor reads these flags and the OptionsPanel listeners write them.
   */
  public boolean CHECK_CONSTANT = false;
  public boolean CHECK_FUNCTION = true;
  public boolean CHECK_CLASS = true;
  public boolean CHECK_METHOD = true;
  public boolean CHECK_FIELD = false;
  public boolean CHECK_CLASS_CONSTANT = false;

  /**
   * A non-static inner class, so its listeners can assign the flags of the enclosing inspection
   * instance.
   */
  public class OptionsPanel {
    private JPanel myOptionsPanel;
    private JCheckBox myFunctionCheckBox;
    private JCheckBox myClassCheckBox;
    private JCheckBox myMethodCheckBox;
    private JCheckBox myFieldCheckBox;
    private JCheckBox myConstantCheckBox;
    private JCheckBox myClassConstantCheckBox;

    public OptionsPanel() {
      // Must run first, because it creates the checkboxes that the lines below dereference.
      setupUi();

      // The box is seeded before its listener is attached, so only later changes write back to the
      // flag.
      myConstantCheckBox.setSelected(CHECK_CONSTANT);
      // The listener is on the button model, which can fire for states other than selection. It
      // only copies isSelected, so repeated events rewrite the same value.
      myConstantCheckBox.getModel().addChangeListener(
        new ChangeListener() {
          @Override
          public void stateChanged(ChangeEvent e) {
            CHECK_CONSTANT = myConstantCheckBox.isSelected();
          }
        }
      );
      myFunctionCheckBox.setSelected(CHECK_FUNCTION);
      myFunctionCheckBox.getModel().addChangeListener(
        new ChangeListener() {
          @Override
          public void stateChanged(ChangeEvent e) {
            CHECK_FUNCTION = myFunctionCheckBox.isSelected();
          }
        }
      );
      myClassCheckBox.setSelected(CHECK_CLASS);
      myClassCheckBox.getModel().addChangeListener(
        new ChangeListener() {
          @Override
          public void stateChanged(ChangeEvent e) {
            CHECK_CLASS = myClassCheckBox.isSelected();
          }
        }
      );
      myMethodCheckBox.setSelected(CHECK_METHOD);
      myMethodCheckBox.getModel().addChangeListener(
        new ChangeListener() {
          @Override
          public void stateChanged(ChangeEvent e) {
            CHECK_METHOD = myMethodCheckBox.isSelected();
          }
        }
      );
      myFieldCheckBox.setSelected(CHECK_FIELD);
      myFieldCheckBox.getModel().addChangeListener(
        new ChangeListener() {
          @Override
          public void stateChanged(ChangeEvent e) {
            CHECK_FIELD = myFieldCheckBox.isSelected();
          }
        }
      );
      myClassConstantCheckBox.setSelected(CHECK_CLASS_CONSTANT);
      myClassConstantCheckBox.getModel().addChangeListener(
        new ChangeListener() {
          @Override
          public void stateChanged(ChangeEvent e) {
            CHECK_CLASS_CONSTANT = myClassConstantCheckBox.isSelected();
          }
        }
      );
    }

    /**
     * Returns the root panel that setupUi stored; the constructor has already bound it to the
     * flags.
     */
    public JPanel getComponent() {
      return myOptionsPanel;
    }

    /**
     * The outer 2x2 grid holds the checkbox column at (0,0). A horizontal spacer at (0,1) and a
     * vertical spacer at (1,0) absorb the extra space, which keeps the checkboxes in the top-left
     * corner. The inner 6x1 grid stacks the rows as constant, function, class, method, field,
     * class constant.
     */
    private void setupUi() {
      final JPanel panel = new JPanel();
      myOptionsPanel = panel;
      panel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
      final JPanel checkBoxPanel = new JPanel();
      // Six rows, one per checkbox. Each checkbox's GridConstraints row index must stay within
      // 0..5.
      checkBoxPanel.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      panel.add(checkBoxPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      final JCheckBox functionCheckBox = new JCheckBox();
      myFunctionCheckBox = functionCheckBox;
      loadButtonText(functionCheckBox,
        ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.missing.doc.comment.options.panel.function"));
      checkBoxPanel.add(functionCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final JCheckBox classCheckBox = new JCheckBox();
      myClassCheckBox = classCheckBox;
      loadButtonText(classCheckBox,
        ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.missing.doc.comment.options.panel.class"));
      checkBoxPanel.add(classCheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final JCheckBox methodCheckBox = new JCheckBox();
      myMethodCheckBox = methodCheckBox;
      loadButtonText(methodCheckBox,
        ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.missing.doc.comment.options.panel.method"));
      checkBoxPanel.add(methodCheckBox, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final JCheckBox fieldCheckBox = new JCheckBox();
      myFieldCheckBox = fieldCheckBox;
      loadButtonText(fieldCheckBox,
        ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.missing.doc.comment.options.panel.field"));
      checkBoxPanel.add(fieldCheckBox, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final JCheckBox classConstantCheckBox = new JCheckBox();
      myClassConstantCheckBox = classConstantCheckBox;
      loadButtonText(classConstantCheckBox,
        ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.missing.doc.comment.options.panel.class.constant"));
      // The constructor later overwrites this with CHECK_CLASS_CONSTANT.
      classConstantCheckBox.setSelected(false);
      checkBoxPanel.add(classConstantCheckBox, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final JCheckBox constantCheckBox = new JCheckBox();
      myConstantCheckBox = constantCheckBox;
      loadButtonText(constantCheckBox,
        ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.missing.doc.comment.options.panel.constant"));
      // The constant checkbox is created last but placed in row 0, at the top of the list.
      checkBoxPanel.add(constantCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final Spacer horizontalSpacer = new Spacer();
      panel.add(horizontalSpacer, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
      final Spacer verticalSpacer = new Spacer();
      panel.add(verticalSpacer, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    }

    /**
    * @noinspection ALL
    */
    public JComponent $$$getRootComponent$$$() { return myOptionsPanel; }

    // Sets the button text; the first '&' not followed by another '&' marks the mnemonic character.
    private void loadButtonText(AbstractButton component, String text) {
      StringBuffer result = new StringBuffer();
      boolean haveMnemonic = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;
      // Example: "Check &functions" gives the text "Check functions", mnemonic 'f' and index 6,
      // which is the length of "Check ". "A&&B" gives "A&B" with no mnemonic, because the escaped
      // '&' is appended. A trailing '&' in "Ab&" is dropped, leaving "Ab".
      for(int i = 0; i < text.length(); i++){
        if (text.charAt(i) == '&') {
          // This skips past the '&' so that the character after it is the one tested and appended.
          i++;
          if (i == text.length()) break;
          if (!haveMnemonic && text.charAt(i) != '&') {
            haveMnemonic = true;
            mnemonic = text.charAt(i);
            // The index is the length of the output so far, i.e. where the mnemonic character will
            // land once the '&' signs are stripped.
            mnemonicIndex = result.length();
          }
        }
        result.append(text.charAt(i));
      }
      component.setText(result.toString());
      // Without a marked character the button keeps its text and gets no mnemonic.
      if (haveMnemonic) {
        component.setMnemonic(mnemonic);
        component.setDisplayedMnemonicIndex(mnemonicIndex);
      }
    }
  }

  public JComponent createOptionsPanel() {
    // Each call builds a fresh panel bound to this inspection instance's flags.
    return new OptionsPanel().getComponent();
  }
}
