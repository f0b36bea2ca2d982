/*
 * Reports PHP values that are turned into strings (echo, print, operands of the `.` operator and
 * both sides of `.=`) when their inferred type includes a class that cannot be converted to a
 * string. The outer visitor picks these string contexts and passes each operand to
 * checkToStringImplementation. That method walks the operand with a recursive visitor, which
 * resolves types of expressions, variables, field and method references and function calls through
 * PhpIndex. checkType then decides each type and reports the element if it fails. STRICT_MODE is
 * shared with the options panel checkbox and decides whether one convertible type is enough or
 * every type must be convertible.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpPrintExpression;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.awt.Insets;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpToStringImplementationInspection extends PhpInspection {
  /**
   * When false, an element passes as soon as any one of its types can be converted. When true,
   * every type must be convertible. checkType reads it on each call, so a checkbox change applies
   * to later visits.
   */
  public boolean STRICT_MODE = false;

  /**
   * Inner (non-static) class, so the checkbox can read and write the enclosing inspection's
   * STRICT_MODE.
   */
  public class OptionsPanel {
    private JPanel myOptionsPanel;
    private JCheckBox myStrictModeCheckBox;

    public OptionsPanel() {
      // Must run before the next line, because it is what creates myStrictModeCheckBox and
      // myOptionsPanel.
      $$$setupUI$$$();
      myStrictModeCheckBox.setSelected(STRICT_MODE);

      // Listens on the button model so every state change of the checkbox is copied straight into
      // STRICT_MODE.
      myStrictModeCheckBox.getModel().addChangeListener(new ChangeListener() {
        public void stateChanged(final ChangeEvent e) {
          STRICT_MODE = myStrictModeCheckBox.isSelected();
        }
      });
    }

    public JPanel getComponent() {
      return myOptionsPanel;
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
      final JPanel panel1 = new JPanel();
      myOptionsPanel = panel1;
      // Uses a 2x2 grid with the checkbox at the top left, a horizontal spacer to its right and a
      // vertical spacer across the bottom row, which keeps the checkbox pinned to the top-left
      // corner.
      panel1.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
      final JCheckBox checkBox1 = new JCheckBox();
      myStrictModeCheckBox = checkBox1;
      loadButtonText(checkBox1, ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.method.to.string.is.not.implemented.strict.mode"));
      panel1.add(checkBox1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      final Spacer spacer1 = new Spacer();
      panel1.add(spacer1, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
      final Spacer spacer2 = new Spacer();
      panel1.add(spacer2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
      return myOptionsPanel;
    }


    /**
     * Removes `&` markers from the label text. The first single `&` marks the mnemonic, `&&`
     * becomes a literal `&`, and a trailing `&` is dropped. For example, "&Strict" gives text
     * "Strict" with mnemonic 'S' at index 0, and "A&&B" gives "A&B" with no mnemonic.
     */
    private void loadButtonText(final AbstractButton component, final String text) {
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
            // The index is taken in the stripped text, before the mnemonic character is appended,
            // so it points at that character in the final label.
            mnemonicIndex = result.length();
          }
        }
        result.append(text.charAt(i));
      }
      component.setText(result.toString());
      if (haveMnemonic) {
        component.setMnemonic(mnemonic);
        component.setDisplayedMnemonicIndex(mnemonicIndex);
      }
    }
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    // The outer visitor only picks string-conversion contexts; the type checking happens in the
    // nested visitor inside checkToStringImplementation.
    final PhpElementVisitor visitor = new PhpElementVisitor() {

      @Override
      public void visitPhpEchoStatement(PhpEchoStatement echoStatement) {
        checkToStringImplementation(echoStatement, holder);
      }

      @Override
      public void visitPhpPrint(PhpPrintExpression printExpression) {
        checkToStringImplementation(printExpression, holder);
      }

      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        // Only string concatenation is checked here. Each operand is checked on its own, so `$a .
        // $b` can produce two reports.
        if (expression.getOperationType() == PhpTokenTypes.opCONCAT) {
          checkToStringImplementation(expression.getLeftOperand(), holder);
          checkToStringImplementation(expression.getRightOperand(), holder);
        }
      }

      @Override
      public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
        PsiElement operation = expression.getOperation();
        // The operation element may be missing; the type then stays null and the `.=` test below
        // is simply false.
        IElementType operationType = operation == null ? null : operation.getNode().getElementType();
        if (PhpTokenTypes.opCONCAT_ASGN == operationType) {
          checkToStringImplementation(expression.getVariable(), holder);
          checkToStringImplementation(expression.getValue(), holder);
        }
      }

      // Null operands, for example a missing side of an incomplete concatenation, are skipped.
      private void checkToStringImplementation(@Nullable final PsiElement element, @NotNull final ProblemsHolder holder) {
        if (element == null) return;
        Project project = element.getProject();
        // The index is looked up once per operand and shared by the nested visitor for class and
        // function lookups.
        final PhpIndex index = PhpIndex.getInstance(project);

        element.accept(new PhpRecursiveElementVisitor() {

          @Override
          public void visitPhpTernaryExpression(TernaryExpression expression) {
            // Ternary, binary, unary and `new` expressions are judged by the inferred type of the
            // whole expression.
            checkExpressionType(expression);
          }

          @Override
          public void visitPhpBinaryExpression(BinaryExpression expression) {
            checkExpressionType(expression);
          }

          @Override
          public void visitPhpUnaryExpression(UnaryExpression expr) {
            checkExpressionType(expr);
          }

          @Override
          public void visitPhpNewExpression(NewExpression expression) {
            checkExpressionType(expression);
          }

          private void checkExpressionType(final PhpExpression expression) {
            checkImplementation(expression, expression.getType());
          }

          @Override
          public void visitPhpFieldReference(FieldReference reference) {
            checkClassMember(reference, false);
          }

          @Override
          public void visitPhpMethodReference(MethodReference reference) {
            checkClassMember(reference, true);
          }

          private void checkClassMember(MemberReference reference, boolean isMethod) {
            // The member's owner is found through the type of its qualifier. With no qualifier or
            // an undefined qualifier type, nothing can be resolved and nothing is reported.
            final PhpExpression e = reference.getClassReference();
            PhpType phpType = e == null ? null : e.getType();
            if (phpType == null || phpType.isUndefined()) return;

            for (String type : phpType.getTypes()) {
              // Every class registered under each FQN is searched, and each class that has a
              // member with this name has that member's declared type checked.
              for (PhpClass clazz : index.getClassesByFQN(type)) {
                PhpClassMember member = getClassMember(clazz, reference, isMethod);
                if (member != null) checkImplementation(reference, member.getType());
              }
            }
          }

          @Nullable
          private PhpClassMember getClassMember(PhpClass clazz, MemberReference reference, boolean isMethod) {
            return isMethod
                   ? clazz.findMethodByName(reference.getNameCS())
                   : clazz.findFieldByName(reference.getNameCS(), false);
          }

          @Override
          public void visitPhpFunctionCall(FunctionReference reference) {
            // Functions are matched by name only, so the type of every function with that name is
            // checked.
            for (Function function : index.getFunctionsByName(reference.getName())) {
              checkImplementation(reference, function.getType());
            }
          }

          @Override
          public void visitPhpVariable(Variable variable) {
            checkImplementation(variable, variable.getType());
          }

          // The empty overrides here and below mean array access, assignments, `.=`, list
          // assignments, array literals, isset and empty are never checked as elements themselves.
          @Override
          public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {

          }

          private void checkImplementation(@NotNull final PsiElement annotationElement, @NotNull final PhpType type) {

            // The completed type is both tested and shown in the problem message.
            final PhpType completedType = type.globalLocationAware(annotationElement).filterNull();

            if (!checkType(completedType)) {
              holder.registerProblem(annotationElement, PhpBundle.message("inspection.method.to.string.is.not.implemented", completedType));
            }
          }

          private boolean checkType(@NotNull PhpType phpType) {
            // Undefined, incomplete or empty types pass, so nothing is reported when inference is
            // not certain.
            if (phpType.isUndefined() || !phpType.isComplete() || phpType.getTypes().isEmpty()) return true;

            // For `Foo|int` where Foo has no __toString, Foo is not convertible and int is. In
            // normal mode the loop reaches int and returns true. In strict mode it stops at Foo
            // and returns false. If the loop finishes, normal mode found nothing convertible
            // (false) and strict mode found everything convertible (true). The order of the types
            // never changes the result.
            for (String type : phpType.getTypes()) {

              boolean canBeConverted =
                PhpType.isUnresolved(type) || PhpType.isPrimitiveType(type) || hasToStringImplementation(index.getAnyByFQN(type));

              if (canBeConverted && !STRICT_MODE) return true;
              if (!canBeConverted && STRICT_MODE) return false;
            }

            return STRICT_MODE;
          }

          private boolean hasToStringImplementation(Collection<PhpClass> classes) {
            for (PhpClass clazz : classes) {
              // An abstract class that is not an interface is accepted even without __toString.
              // Interfaces and concrete classes must have the method found by findMethodByName.
              // One matching class in the collection is enough.
              if ((!clazz.isInterface() && clazz.isAbstract()) || clazz.findMethodByName("__toString") != null) {
                return true;
              }
            }

            return false;
          }

          @Override
          public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {

          }

          @Override
          public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {

          }

          @Override
          public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {

          }

          @Override
          public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {

          }

          @Override
          public void visitPhpIsset(PhpIsset issetExpression) {
            //excluded
          }

          @Override
          public void visitPhpEmpty(PhpEmpty emptyExpression) {
            //excluded
          }
        });
      }
    };

    return visitor;
  }

  /**
   * Each call builds a new panel bound to this inspection instance's STRICT_MODE.
   */
  public JComponent createOptionsPanel() {
    OptionsPanel optionsPanel = new OptionsPanel();
    return optionsPanel.getComponent();
  }
}
