/*
 * Flags PHP additions where an operand is a string, and offers to turn + into . and += into .=.
 * The visitor handles both binary + and self-assignment +=, and passes the two operands to
 * checkOperands, which counts how many resolve globally to exactly the string type. inspect
 * reports when that count is at least one, and attaches the matching fix only when it is two.
 * Field references whose type is hard to judge are never counted. The options panel can add
 * magic-property access to that set by toggling DISABLE_FOR_MAGIC_PROPERTIES.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.ui.components.JBCheckBox;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpWrongStringConcatenationInspection extends PhpInspection {
  /**
   * Fix instances hold no state and are shared across every report; their names are read once into
   * the public constants below.
   */
  private static final ReplacePlusToConcatQuickFix REPLACE_PLUS_TO_CONCAT_FIX = new ReplacePlusToConcatQuickFix();
  public static final  String                      REPLACE_PLUS_TO_CONCAT_FIX_NAME            =
    REPLACE_PLUS_TO_CONCAT_FIX.getName();
  private static final ReplacePlusAsgnToConcatAsgnQuickFix REPLACE_PLUS_ASGN_TO_CONCAT_ASGN_FIX = new ReplacePlusAsgnToConcatAsgnQuickFix();
  public static final String REPLACE_PLUS_ASGN_TO_CONCAT_ASGN_FIX_NAME = REPLACE_PLUS_ASGN_TO_CONCAT_ASGN_FIX.getName();

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(final BinaryExpression expression) {
        if (PhpTokenTypes.opPLUS == expression.getOperationType()) {
          // For 'a' + 'b' the count is 2 and the fix is offered; for 'a' + $n with an int $n it is
          // 1, so the problem is shown without a fix.
          int numberOfStrings = checkOperands(expression.getLeftOperand(), expression.getRightOperand());
          inspect(expression, numberOfStrings, isOnTheFly, holder, REPLACE_PLUS_TO_CONCAT_FIX);
        }
      }

      @Override
      public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
        final PsiElement operation = expression.getOperation();
        // A self-assignment that has no operator element cannot be checked or fixed, so it is
        // skipped.
        if (operation == null) {
          return;
        }
        if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.opPLUS_ASGN)) {
          // The assigned-to variable is treated as the left operand and the assigned value as the
          // right.
          int numberOfStrings = checkOperands(expression.getVariable(), expression.getValue_2());
          inspect(expression, numberOfStrings, isOnTheFly, holder, REPLACE_PLUS_ASGN_TO_CONCAT_ASGN_FIX);
        }
      }
    };
  }

  private static void inspect(final PhpExpression expression, final int numberOfStrings, final boolean isOnTheFly,
                              final @NotNull ProblemsHolder holder, final LocalQuickFix quickFix) {
    // Zero means neither side is known to be a string, so nothing is reported; a count of one
    // reports the problem without any fix.
    if (numberOfStrings >= 1) {
      final String message = getInspectionMessage(isOnTheFly);
      if (numberOfStrings == 2) {
        holder.registerProblem(expression, message, quickFix);
      }
      else {
        holder.registerProblem(expression, message);
      }
    }
  }

  private static @InspectionMessage String getInspectionMessage(final boolean isOnTheFly) {
    // Batch runs use a separate message key from on-the-fly highlighting.
    return isOnTheFly ? PhpBundle.message("inspection.wrong.string.concatenation.operator.problem") : PhpBundle.message("inspection.wrong.string.concatenation.operator.problem.batch");
  }

  private int checkOperands(@Nullable final PsiElement leftOperand, @Nullable final PsiElement rightOperand) {
    // Null or untyped operands make the count zero, so no report is made.
    if ((!(leftOperand instanceof PhpTypedElement) || !(rightOperand instanceof PhpTypedElement))) {
      return 0;
    }
    final PhpTypedElement typedLeftOperand = (PhpTypedElement) leftOperand;
    final PhpTypedElement typedRightOperand = (PhpTypedElement) rightOperand;

    final Project project = leftOperand.getProject();

    int answer = 0;
    if (isString(typedLeftOperand, project)) {
      answer++;
    }
    if (isString(typedRightOperand, project)) {
      answer++;
    }

    return answer;
  }

  private boolean isString(final PhpTypedElement element, final Project project) {
    if (element instanceof FieldReference && isTypeTricky(element, project))
      return false;
    // The global type must equal string exactly, so a string|null or mixed operand is not counted.
    return element.getType().global(project).equals(PhpType.STRING);
  }

  /**
   * A field reference is tricky when its name node is missing or is a variable, or when its object
   * chain reaches a depth of exactly 100. With the magic-property option on, it is also tricky
   * when it is served by __get or __set.
   */
  private boolean isTypeTricky(PhpTypedElement element, Project project) {
    final FieldReference field = (FieldReference) element;
    final ASTNode fieldNameNode = field.getNameNode();
    if (fieldNameNode == null ||
        PhpPsiUtil.isOfType(fieldNameNode, PhpStubElementTypes.VARIABLE)) return true;

    PhpExpression classReference = field.getClassReference();
    if (chainIsTooDeep(classReference))
      return true;
    // With the option off, only the name and depth checks apply.
    if (!DISABLE_FOR_MAGIC_PROPERTIES)
      return false;
    return isAccessedViaMagicMethod(project, field, classReference);
  }

  private static boolean chainIsTooDeep(PhpExpression classReference) {
    return MemberReferenceImpl.getDepth(classReference) == 100;
  }

  private static boolean isAccessedViaMagicMethod(Project project, FieldReference field, PhpExpression classReference) {
    // Magic access is considered only when the object expression resolves to at least one
    // declaration; otherwise the field is judged by its type as usual.
    if (!(classReference instanceof PhpReference) ||
        ((PhpReference) classReference).multiResolve(false).length <= 0)
      return false;

    PhpType type = classReference.getType().global(project);

    PhpIndex index = PhpIndex.getInstance(project);
    // Three conditions must all hold: the field resolves to no declared property, it is accessed
    // non-statically, and the object's type defines __set for a write or __get for a read. An
    // example is $obj->name = ... on a class that has __set but no name property.
    return (field.multiResolve(false).length == 0) &&
           field.getReferenceType() == PhpModifier.State.DYNAMIC &&
           PhpCodeInsightUtil.hasMagicMethod(type, index, field.isWriteAccess() ? "__set" : "__get");
  }

  private static class ReplacePlusToConcatQuickFix implements LocalQuickFix {
    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("replace.plus.to.concat.quick.fix.family.name");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      final BinaryExpression binaryExpression = (BinaryExpression) descriptor.getPsiElement();
      final PsiElement operation = binaryExpression.getOperation();
      if (operation == null) {
        return;
      }
      // The operator's offset within the expression text marks the single character to swap; for
      // $a + $b the offset is 3, which gives $a . $b.
      int operationOffset = operation.getStartOffsetInParent();
      String currentText = binaryExpression.getText();
      String newText = currentText.substring(0, operationOffset) + "." + currentText.substring(operationOffset + 1);
      // Reparsing the edited text yields a concatenation element that then replaces the whole
      // binary expression.
      final ConcatenationExpression result = PhpPsiElementFactory.createFirstFromText(project, ConcatenationExpression.class, newText);
      assert result != null;
      binaryExpression.replace(result);
    }
  }

  private static class ReplacePlusAsgnToConcatAsgnQuickFix implements LocalQuickFix {
    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("replace.plus.asgn.to.concat.asgn.quick.fix.family.name");
    }

    @Override
    public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
      final SelfAssignmentExpression selfAssignmentExpression = (SelfAssignmentExpression) descriptor.getPsiElement();
      // Only the += token is swapped for .=; the variable and value elements stay as they are.
      selfAssignmentExpression.getOperation().replace(PhpPsiElementFactory.createOpConcatAsgn(project));
    }
  }

  /**
   * This flag is read on each field-reference check, so toggling it in the panel affects later
   * inspection runs.
   */
  public boolean DISABLE_FOR_MAGIC_PROPERTIES = false;

  public class OptionsPanel {
    private JPanel myPanel;
    private JBCheckBox myDisableForMagicProperties;

    /**
     * The checkbox starts from the current option value and writes back on every state change,
     * with no separate apply step.
     */
    public OptionsPanel() {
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
  }

  @Override
  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }
}
