/*
 * Reports PHP `+` and `+=` expressions in which at least one operand has exactly the global string
 * type. Only when both operands are such strings does it attach a quick fix that swaps the
 * operator token for `.` or `.=`. The visitor passes each pair of operands to checkOperands, which
 * counts string operands through isString. isString treats some field references as non-strings,
 * and one of those checks runs only when DISABLE_FOR_MAGIC_PROPERTIES is set. The options panel
 * reads and writes that field.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpWrongStringConcatenationInspection extends PhpInspection {
  /**
   * One stateless fix instance is shared by every registered problem.
   */
  private static final ReplacePlusToConcatQuickFix REPLACE_PLUS_TO_CONCAT_FIX = new ReplacePlusToConcatQuickFix();
  /**
   * Static fields initialise in textual order, so the fix instance above must be declared before
   * this name constant reads from it.
   */
  public static final String REPLACE_PLUS_TO_CONCAT_FIX_NAME = REPLACE_PLUS_TO_CONCAT_FIX.getName();

  private static class ReplacePlusToConcatQuickFix implements LocalQuickFix {
    @NotNull
    public String getName() {
      return "Replace '+' to '.'";
    }

    @NotNull
    public String getFamilyName() {
      return getName();
    }

    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The cast relies on this fix being attached only to BinaryExpression problems, which the
      // visitor registers.
      BinaryExpression binaryExpression = (BinaryExpression)descriptor.getPsiElement();
      // Only the operator token is swapped, so the operands and their text stay as written.
      binaryExpression.getOperation().replace(PhpPsiElementFactory.createOpConcat(project));
    }
  }

  private static final ReplacePlusAsgnToConcatAsgnQuickFix REPLACE_PLUS_ASGN_TO_CONCAT_ASGN_FIX = new ReplacePlusAsgnToConcatAsgnQuickFix();
  public static final String REPLACE_PLUS_ASGN_TO_CONCAT_ASGN_FIX_NAME = REPLACE_PLUS_ASGN_TO_CONCAT_ASGN_FIX.getName();

  private static class ReplacePlusAsgnToConcatAsgnQuickFix implements LocalQuickFix {

    @NotNull
    public String getName() {
      return "Replace '+=' to '.='";
    }

    @NotNull
    public String getFamilyName() {
      return getName();
    }

    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The cast relies on this fix being attached only to SelfAssignmentExpression problems.
      SelfAssignmentExpression selfAssignmentExpression = (SelfAssignmentExpression)descriptor.getPsiElement();
      PsiElement operation = selfAssignmentExpression.getOperation();
      operation.replace(PhpPsiElementFactory.createOpConcatAsgn(project));
    }
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        if (PhpTokenTypes.opPLUS == expression.getOperationType()) {
          // The count is 0, 1 or 2. For example, `"a" + "b"` gives 2 and `"a" + $n` with an int
          // `$n` gives 1.
          final int numberOfStrings = checkOperands(expression.getLeftOperand(), expression.getRightOperand());
          if (numberOfStrings >= 1) {
            final String message = getInspectionMessage(isOnTheFly);
            // With a single string operand the problem is still reported, but no fix is offered.
            if (numberOfStrings == 2) {
              holder.registerProblem(expression, message, new LocalQuickFix[] {REPLACE_PLUS_TO_CONCAT_FIX});
            }
            else {
              holder.registerProblem(expression, message, LocalQuickFix.EMPTY_ARRAY);
            }
          }
        }
      }

      @Override
      public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
        PsiElement operation = expression.getOperation();
        // A self-assignment without an operation element cannot be classified, so it is skipped.
        if (operation == null) return;
        if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.opPLUS_ASGN)) {
          // The assigned variable plays the role of the left operand and the value plays the
          // right.
          final int numberOfStrings = checkOperands(expression.getVariable(), expression.getValue());
          if (numberOfStrings >= 1) {
            final String message = getInspectionMessage(isOnTheFly);
            if (numberOfStrings == 2) {
              holder.registerProblem(expression, message,  new LocalQuickFix[] {REPLACE_PLUS_ASGN_TO_CONCAT_ASGN_FIX});
            }
            else {
              holder.registerProblem(expression, message,  LocalQuickFix.EMPTY_ARRAY);
            }
          }
        }
      }
    };
  }

  /**
   * Picks a different message key for on-the-fly (editor) runs than for batch runs.
   */
  private static String getInspectionMessage(boolean isOnTheFly) {
    return isOnTheFly ? PhpBundle.message("inspection.wrong.string.concatenation.operator.problem") :
           PhpBundle.message("inspection.wrong.string.concatenation.operator.problem.batch");
  }

  private int checkOperands(@Nullable PsiElement leftOperand, @Nullable PsiElement rightOperand) {
    // If either operand is missing or untyped, the result is 0 and nothing is reported for the
    // expression.
    if (leftOperand instanceof PhpTypedElement && rightOperand instanceof PhpTypedElement) {
      PhpTypedElement typedLeftOperand = (PhpTypedElement)leftOperand, typedRightOperand = (PhpTypedElement)rightOperand;

      Project project = leftOperand.getProject();
      int answer = 0;
      if (isString(typedLeftOperand, project)) {
        answer++;
      }
      if (isString(typedRightOperand, project)) {
        answer++;
      }
      return answer;
    }
    return 0;
  }

  private boolean isString(PhpTypedElement element, Project project) {
    // A field reference whose type is considered unreliable never counts as a string, whatever
    // type it reports.
    if (element instanceof FieldReference && isTypeTricky(element, project)) return false;

    PhpType type = element.getType().global(project);

    // The type set must be exactly the global string type. For example, a `string|null` type has
    // two entries and fails the check.
    return type.getTypes().contains("\\string") && type.getTypes().size() == 1;
  }

  private boolean isTypeTricky(PhpTypedElement element, Project project) {
    FieldReference reference = (FieldReference)element;
    ASTNode nameNode = reference.getNameNode();
    // A missing name node, or a name given by a variable (a dynamic property name), leaves the
    // field's type unreliable.
    if (nameNode == null || PhpPsiUtil.isOfType(nameNode, PhpStubElementTypes.VARIABLE)) {
      return true;
    }

    PhpExpression classReference = reference.getClassReference();

    if (chainIsTooDeep(classReference)) return true;

    // The magic-method check runs only when the user option is on. Otherwise such fields are
    // judged by their reported type.
    if (DISABLE_FOR_MAGIC_PROPERTIES) {
      if (isAccessedViaMagicMethod(project, reference, classReference)) return true;
    }

    return false;
  }

  // a chain at the depth limit, so its type can't be trusted
  private static boolean chainIsTooDeep(PhpExpression classReference) {
    return MemberReferenceImpl.getDepth(classReference) == 200;
  }

  private static boolean isAccessedViaMagicMethod(Project project, FieldReference reference, PhpExpression classReference) {
    // The check applies only when the object expression is a reference that resolves to at least
    // one declaration.
    if (classReference instanceof PhpReference && ((PhpReference)classReference).multiResolve(false).length > 0) {
      PhpType type = classReference.getType().global(project);
      PhpIndex index = PhpIndex.getInstance(project);
      // A write to the field calls for `__set` and a read calls for `__get`.
      boolean isWriteAccess = reference.isWriteAccess();
      // All three conditions must hold: no declared field resolves, the access is non-static, and
      // the object's type provides the matching magic method.
      if (reference.multiResolve(false).length == 0 && reference.getReferenceType() == PhpModifier.State.DYNAMIC &&
          PhpCodeInsightUtil.hasMagicMethod(type, index, isWriteAccess ? "__set" : "__get")) {
        return true;
      }
    }
    return false;
  }

  /**
   * This public, mutable field is read during inspection and written by the options panel's
   * checkbox listener.
   */
  public boolean DISABLE_FOR_MAGIC_PROPERTIES = false;

  @Override
  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }

  /**
   * Inner (non-static) class, so the panel can read and write the outer inspection's option field
   * directly.
   */
  public class OptionsPanel {
    private JBCheckBox myDisableForMagicProperties;
    private JPanel myPanel;

    public OptionsPanel() {
      // The components must be built first, because the lines below use the checkbox it creates.
      $$$setupUI$$$();
      // Starts from the current option value. The listener below writes each change back at once,
      // with no separate apply step.
      myDisableForMagicProperties.setSelected(DISABLE_FOR_MAGIC_PROPERTIES);
      myDisableForMagicProperties.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          DISABLE_FOR_MAGIC_PROPERTIES = myDisableForMagicProperties.isSelected();
        }
      });
    }

    public JPanel getComponent() {
      return myPanel;
    }

    /**
     * Builds a one-column, two-row grid: the checkbox sits in row 0 and a spacer sits below it in
     * row 1.
     */
    private void $$$setupUI$$$() {
      JPanel panel = new JPanel();
      myPanel = panel;
      panel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      panel.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));
      JBCheckBox box = new JBCheckBox();
      myDisableForMagicProperties = box;
      box.setText("Disable for fields accessed via magic methods");
      panel.add(box, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    }

    public JComponent $$$getRootComponent$$$() {
      return myPanel;
    }
  }
}
