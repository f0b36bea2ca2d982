/*
 * Inspection that reports PHP declarations lacking a PHPDoc comment and offers fixes to generate
 * one or to copy it from a base declaration. buildVisitor routes constants, functions, classes,
 * methods and fields to checkElement, each gated by its public CHECK_* flag. checkElement filters
 * functions through isDocCommentNeededFor, then picks the message by mode and the fix set through
 * getFixes. The public boolean fields act as the settings and are read at every visit.
 * OptionsPanel writes them directly from checkbox listeners, so later runs see the change.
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
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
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

import java.awt.Container;
import java.awt.FlowLayout;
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

public class PhpMissingDocCommentInspection extends PhpInspection {

  /**
   * Shared, preallocated fix arrays: getFixes returns one of these four according to the mode and
   * whether a base doc comment exists, so nothing is allocated per problem.
   */
  private static final LocalQuickFix[] GENERATE_FIX = new LocalQuickFix[]{GeneratePhpDocQuickFix.INSTANCE};

  private static final LocalQuickFix[] GENERATE_FIX_ON_THE_FLY = new LocalQuickFix[]{GeneratePhpDocQuickFix.ON_THE_FLY};

  /**
   * The copy-from-base fix appears only in these two arrays, which getFixes picks only when a base
   * doc comment was found.
   */
  private static final LocalQuickFix[] GENERATE_AND_COPY_FIXES = new LocalQuickFix[]{GeneratePhpDocQuickFix.INSTANCE,
    PhpAddDocCommentFromBaseQuickFix.INSTANCE};

  private static final LocalQuickFix[] GENERATE_ON_THE_FLY_AND_COPY_FIXES = new LocalQuickFix[]{GeneratePhpDocQuickFix.ON_THE_FLY,
    PhpAddDocCommentFromBaseQuickFix.INSTANCE};

  /**
   * On-the-fly highlighting shows one generic message, while batch runs use the per-kind messages
   * below, whose argument names the element kind so a batch report can tell the kinds apart.
   */
  private static final String ERROR_ON_THE_FLY = PhpBundle.message("inspection.missing.doc.comment.problem");

  private static final String ERROR_BATCH_CONSTANT =
    PhpBundle.message("inspection.missing.doc.comment.problem.batch", "constant");

  private static final String ERROR_BATCH_FUNCTION =
    PhpBundle.message("inspection.missing.doc.comment.problem.batch", "function");

  private static final String ERROR_BATCH_CLASS =
    PhpBundle.message("inspection.missing.doc.comment.problem.batch", "class");

  private static final String ERROR_BATCH_METHOD =
    PhpBundle.message("inspection.missing.doc.comment.problem.batch", "method");

  private static final String ERROR_BATCH_FIELD =
    PhpBundle.message("inspection.missing.doc.comment.problem.batch", "field");

  private static final String ERROR_BATCH_CLASS_CONSTANT =
    PhpBundle.message("inspection.missing.doc.comment.problem.batch", "class constant");

  /**
   * Each visit method reads its CHECK_* flag from the inspection instance at visit time rather
   * than capturing it, so toggling an option affects later runs without any other step.
   */
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      public void visitPhpConstant(final Constant constant) {
        if (PhpMissingDocCommentInspection.this.CHECK_CONSTANT) {
          checkElement(constant, ERROR_BATCH_CONSTANT, holder, isOnTheFly);
        }
      }

      public void visitPhpFunction(final Function function) {
        if (PhpMissingDocCommentInspection.this.CHECK_FUNCTION) {
          checkElement(function, ERROR_BATCH_FUNCTION, holder, isOnTheFly);
        }
      }

      public void visitPhpClass(final PhpClass clazz) {
        if (PhpMissingDocCommentInspection.this.CHECK_CLASS) {
          checkElement(clazz, ERROR_BATCH_CLASS, holder, isOnTheFly);
        }
      }

      @Override
      public void visitPhpMethod(Method method) {
        if (PhpMissingDocCommentInspection.this.CHECK_METHOD) {
          checkElement(method, ERROR_BATCH_METHOD, holder, isOnTheFly);
        }
      }

      @Override
      public void visitPhpField(Field field) {
        // Fields and class constants arrive through the same visit; isConstant splits them so each
        // has its own flag and its own batch message.
        if (field.isConstant()) {
          if (PhpMissingDocCommentInspection.this.CHECK_CLASS_CONSTANT) {
            checkElement(field, ERROR_BATCH_CLASS_CONSTANT, holder, isOnTheFly);
          }
        }
        else {
          if (PhpMissingDocCommentInspection.this.CHECK_FIELD) {
            checkElement(field, ERROR_BATCH_FIELD, holder, isOnTheFly);
          }
        }
      }
    };
    return visitor;
  }

  /**
   * Registers at most one problem per element, anchored on its name node. Functions and methods
   * rejected by isDocCommentNeededFor are skipped, and elements that already carry a doc comment
   * pass silently. Elements with no name node get no report, since there is nothing to highlight.
   */
  private void checkElement(@NotNull final PhpNamedElement namedElement,
                            @NotNull final String batchErrorMessage,
                            @NotNull final ProblemsHolder holder,
                            boolean isOnTheFly) {
    if (namedElement instanceof Function && !isDocCommentNeededFor((Function)namedElement)) {
      return;
    }
    if (namedElement.getDocComment() == null) {
      final ASTNode nameNode = namedElement.getNameNode();
      if (nameNode != null) {
        // The base comment is looked up only to decide whether the copy fix is offered; a null
        // result leaves just the generate fix.
        final PhpDocComment docComment = PhpAddDocCommentFromBaseQuickFix.getBaseDocComment(namedElement);
        holder.registerProblem(nameNode.getPsi(), isOnTheFly ? ERROR_ON_THE_FLY : batchErrorMessage, getFixes(docComment, isOnTheFly));
      }
    }
  }

  /**
   * Chooses by mode first, then by base comment. For example, on the fly with a base comment gives
   * GENERATE_ON_THE_FLY_AND_COPY_FIXES, and batch with none gives GENERATE_FIX.
   */
  @NotNull
  private static LocalQuickFix[] getFixes(@Nullable PhpDocComment docComment, boolean onTheFly) {
    if (onTheFly) {
      return docComment == null ? GENERATE_FIX_ON_THE_FLY : GENERATE_ON_THE_FLY_AND_COPY_FIXES;
    }
    return docComment == null ? GENERATE_FIX : GENERATE_AND_COPY_FIXES;
  }

  /**
   * Decides whether a function or method needs docs. With the matching SKIP_EMPTY_* option off,
   * every one qualifies. Otherwise it qualifies if it has parameters, or, unless it is a
   * constructor, if its resolved return type is non-empty and not void. Example with
   * SKIP_EMPTY_METHOD on: a parameterless constructor is skipped, while a constructor taking $a is
   * reported because the parameter check comes first.
   */
  private boolean isDocCommentNeededFor(Function function) {
    if (function instanceof Method) {
      if (!SKIP_EMPTY_METHOD) {
        return true;
      }
    }
    else {
      if (!SKIP_EMPTY_FUNCTION) {
        return true;
      }
    }
    Parameter[] params = function.getParameters();
    if (params.length > 0) {
      return true;
    }

    // Only reached with no parameters, so a parameterless constructor never qualifies, whatever
    // type is inferred for it.
    if (function instanceof Method &&
        ((Method)function).getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
      return false;
    }

    // The type is resolved project-wide before the check; only a type that is both non-empty and
    // not exactly the string "void" makes the function need docs.
    PhpType retType = function.getType().global(function.getProject());
    return !"void".equals(retType.toString()) && !retType.isEmpty();
  }


  /**
   * CHECK_* enable the check per element kind; by default only functions, classes and methods are
   * checked.
   */
  public boolean CHECK_CONSTANT = false;
  public boolean CHECK_FUNCTION = true;
  public boolean CHECK_CLASS = true;
  public boolean CHECK_METHOD = true;
  public boolean CHECK_FIELD = false;
  public boolean CHECK_CLASS_CONSTANT = false;
  /**
   * When on, isDocCommentNeededFor skips functions or methods that have no parameters and no
   * return type; both default to on.
   */
  public boolean SKIP_EMPTY_FUNCTION = true;
  public boolean SKIP_EMPTY_METHOD = true;

  /**
   * Settings UI bound to the enclosing inspection; as an inner class it reads and writes the
   * fields of the instance that created it.
   */
  public class OptionsPanel {

    private JPanel myOptionsPanel;

    private JCheckBox myFunctionCheckBox;
    private JCheckBox myClassCheckBox;
    private JCheckBox myMethodCheckBox;
    private JCheckBox myFieldCheckBox;
    private JCheckBox myConstantCheckBox;
    private JCheckBox myClassConstantCheckBox;
    private JCheckBox mySkipEmptyFunctionBox;
    private JCheckBox mySkipEmptyMethodBox;

    /**
     * setupUI must run first because it creates every checkbox bound below. Each box starts from
     * its field's value and writes back on every model change, so the field mirrors the box.
     */
    public OptionsPanel() {
      setupUI();

      myConstantCheckBox.setSelected(CHECK_CONSTANT);
      myConstantCheckBox.getModel().addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          CHECK_CONSTANT = myConstantCheckBox.isSelected();
        }
      });

      myFunctionCheckBox.setSelected(CHECK_FUNCTION);
      myFunctionCheckBox.getModel().addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          CHECK_FUNCTION = myFunctionCheckBox.isSelected();
        }
      });

      myClassCheckBox.setSelected(CHECK_CLASS);
      myClassCheckBox.getModel().addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          CHECK_CLASS = myClassCheckBox.isSelected();
        }
      });

      myMethodCheckBox.setSelected(CHECK_METHOD);
      myMethodCheckBox.getModel().addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          CHECK_METHOD = myMethodCheckBox.isSelected();
        }
      });

      mySkipEmptyFunctionBox.setSelected(SKIP_EMPTY_FUNCTION);
      mySkipEmptyFunctionBox.getModel().addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          SKIP_EMPTY_FUNCTION = mySkipEmptyFunctionBox.isSelected();
        }
      });

      mySkipEmptyMethodBox.setSelected(SKIP_EMPTY_METHOD);
      mySkipEmptyMethodBox.getModel().addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          SKIP_EMPTY_METHOD = mySkipEmptyMethodBox.isSelected();
        }
      });

      myFieldCheckBox.setSelected(CHECK_FIELD);
      myFieldCheckBox.getModel().addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          CHECK_FIELD = myFieldCheckBox.isSelected();
        }
      });

      myClassConstantCheckBox.setSelected(CHECK_CLASS_CONSTANT);
      myClassConstantCheckBox.getModel().addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          CHECK_CLASS_CONSTANT = myClassConstantCheckBox.isSelected();
        }
      });
    }

    /**
     * Returns the same panel as getRootComponent.
     */
    public JPanel getComponent() {
      return myOptionsPanel;
    }

    /**
     * Builds a two-by-two grid whose top-left cell holds a six-row option grid, with spacers in
     * the other cells pushing the options to the top left. The rows are: 0 constant, 1 function
     * plus its skip box, 2 class, 3 method plus its skip box, 4 field, 5 class constant.
     */
    private void setupUI() {
      JPanel panel1 = new JPanel();
      myOptionsPanel = panel1;
      panel1.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
      final Container panel2 = new JPanel();
      panel2.setLayout(new GridLayoutManager(6, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
      panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                             GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                             GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
      myConstantCheckBox = new JCheckBox();
      this.loadButtonText(myConstantCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString(
        "inspection.missing.doc.comment.options.panel.constant"));
      panel2.add(myConstantCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                         GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                         GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      myFieldCheckBox = new JCheckBox();
      this.loadButtonText(myFieldCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString(
        "inspection.missing.doc.comment.options.panel.field"));
      panel2.add(myFieldCheckBox, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                      GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                      GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      myClassConstantCheckBox = new JCheckBox();
      // This initial state is replaced in the constructor by the value of CHECK_CLASS_CONSTANT.
      myClassConstantCheckBox.setSelected(false);
      this.loadButtonText(myClassConstantCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString(
        "inspection.missing.doc.comment.options.panel.class.constant"));
      panel2.add(myClassConstantCheckBox, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                              GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                              GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      myClassCheckBox = new JCheckBox();
      this.loadButtonText(myClassCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString(
        "inspection.missing.doc.comment.options.panel.class"));
      panel2.add(myClassCheckBox, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                      GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                      GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      final JPanel panel3 = new JPanel();
      // A left-aligned flow row keeps the method box and its skip box side by side within one grid
      // row spanning both columns.
      panel3.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 5));
      panel2.add(panel3, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                             GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                             GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
      myMethodCheckBox = new JCheckBox();
      this.loadButtonText(myMethodCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString(
        "inspection.missing.doc.comment.options.panel.method"));
      panel3.add(myMethodCheckBox);
      mySkipEmptyMethodBox = new JCheckBox();
      this.loadButtonText(mySkipEmptyMethodBox, ResourceBundle.getBundle("messages/PhpBundle").getString(
        "inspection.missing.doc.comment.check.functions.without.params.and.return"));
      panel3.add(mySkipEmptyMethodBox);
      final JPanel panel4 = new JPanel();
      panel4.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 5));
      panel2.add(panel4, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                             GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                             GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
      myFunctionCheckBox = new JCheckBox();
      this.loadButtonText(myFunctionCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString(
        "inspection.missing.doc.comment.options.panel.function"));
      panel4.add(myFunctionCheckBox);
      mySkipEmptyFunctionBox = new JCheckBox();
      this.loadButtonText(mySkipEmptyFunctionBox, ResourceBundle.getBundle("messages/PhpBundle").getString(
        "inspection.missing.doc.comment.check.functions.without.params.and.return"));
      panel4.add(mySkipEmptyFunctionBox);
      panel1.add(new Spacer(), new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                   GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, 1,
                                                   null, null, null));
      panel1.add(new Spacer(), new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1,
                                                   GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                   null, null, null));
    }

    public JComponent getRootComponent() {
      return myOptionsPanel;
    }

    /**
     * Strips '&' markers from a label and makes the first marked character the button's mnemonic.
     * A doubled '&&' yields a literal '&', and a trailing lone '&' is dropped. Example: "Check
     * &methods" sets the text "Check methods", mnemonic 'm' and displayed index 6, the length of
     * "Check " when 'm' is reached.
     */
    private void loadButtonText(AbstractButton button, String text) {
      StringBuffer result = new StringBuffer();
      // Find ampersand char.
      boolean haveMnemonic = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;
      for (int i = 0; i < text.length(); i++) {
        if (text.charAt(i) == '&') {
          i++;
          // Stops when '&' is the last character, so charAt is never read past the end.
          if (i == text.length()) {
            break;
          }
          // Only the first single '&' sets the mnemonic; later ones are stripped, and the
          // character after them is kept as plain text.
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

  /**
   * Builds a fresh panel on each call, initialised from and bound to this inspection instance's
   * current option fields.
   */
  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }
}
