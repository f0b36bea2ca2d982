/*
 * Flags '+' and '+=' where an operand's type is exactly string, as places where '.' or '.=' fits.
 * checkOperands counts the string operands. One string gives a problem without a fix. Two give a
 * problem with a quick fix that swaps the operator token for a concatenation token built by
 * PhpPsiElementFactory. The two fix instances are shared static objects, and their names are
 * published as constants.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 *
 * Code inspection related to '+' and '+=' operations usage, while the '.' and '.=' were expected.
 */
public class PhpWrongStringConcatenationInspection extends PhpInspection {
    /**
     * Static fields initialize in textual order, so each fix instance must come before the
     * constant that reads its name; swapping them would call getName on null. The same instance is
     * attached to every problem, so the fixes hold no state.
     */
    private static final ReplacePlusToConcatQuickFix REPLACE_PLUS_TO_CONCAT_FIX = new ReplacePlusToConcatQuickFix();
    public static final String REPLACE_PLUS_TO_CONCAT_FIX_NAME = REPLACE_PLUS_TO_CONCAT_FIX.getName();
    private static final ReplacePlusAsgnToConcatAsgnQuickFix REPLACE_PLUS_ASGN_TO_CONCAT_ASGN_FIX = new ReplacePlusAsgnToConcatAsgnQuickFix();
    public static final String REPLACE_PLUS_ASGN_TO_CONCAT_ASGN_FIX_NAME = REPLACE_PLUS_ASGN_TO_CONCAT_ASGN_FIX.getName();

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        PhpElementVisitor visitor = new PhpElementVisitor() {

            @Override
            public void visitPhpBinaryExpression(BinaryExpression expression) {
                // The project is needed to make operand types global in checkOperands.
                Project project = expression.getProject();
                PsiElement operation = expression.getOperation();
                // Without an operator element there is nothing to classify, so the expression is
                // skipped.
                if (operation == null) {
                    return;
                }
                IElementType operationType = operation.getNode().getElementType();
                // Example: "a" + "b" counts 2 and gets the fix that turns '+' into '.'; "a" + 1
                // counts 1 and is reported with no fix.
                if (PhpTokenTypes.opPLUS == operationType) {
                    int numberOfStrings = checkOperands(project, expression.getLeftOperand(), expression.getRightOperand());
                    if (numberOfStrings >= 1) {
                        // The wording depends on isOnTheFly captured from the enclosing
                        // buildVisitor call.
                        String message = getInspectionMessage(isOnTheFly);
                        if (numberOfStrings == 2) {
                            holder.registerProblem(expression, message, REPLACE_PLUS_TO_CONCAT_FIX);
                        } else {
                            holder.registerProblem(expression, message, LocalQuickFix.EMPTY_ARRAY);
                        }
                    }
                }
            }

            @Override
            public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
                Project project = expression.getProject();
                PsiElement operation = expression.getOperation();
                if (operation == null) {
                    return;
                }
                IElementType operationType = operation.getNode().getElementType();
                // Same counting as the binary case, with the variable and the added value as
                // operands; two strings attach the '+=' fix.
                if (PhpTokenTypes.opPLUS_ASGN == operationType) {
                    int numberOfStrings = checkOperands(project, expression.getVariable(), expression.getValue_2());
                    if (numberOfStrings >= 1) {
                        String message = getInspectionMessage(isOnTheFly);
                        if (numberOfStrings == 2) {
                            holder.registerProblem(expression, message, REPLACE_PLUS_ASGN_TO_CONCAT_ASGN_FIX);
                        } else {
                            holder.registerProblem(expression, message, LocalQuickFix.EMPTY_ARRAY);
                        }

                    }
                }
            }
        };

        return visitor;
    }

    /**
     * Chooses the on-the-fly message for editor highlighting and the batch message otherwise, both
     * taken from PhpBundle.
     */
    private static String getInspectionMessage(boolean isOnTheFly) {
        String message;
        if (isOnTheFly) {
            message = PhpBundle.message("inspection.wrong.string.concatenation.operator.problem");
        } else {
            message = PhpBundle.message("inspection.wrong.string.concatenation.operator.problem.batch");
        }
        return message;
    }

    /**
     * Returns 0 at once when either operand is missing or not a PhpTypedElement, so a string next
     * to an untyped operand is not counted. Otherwise the result is 0, 1 or 2, one for each
     * operand whose globalized type passes isString.
     */
    private static int checkOperands(@NotNull Project project, @Nullable PsiElement leftOperand, @Nullable PsiElement rightOperand) {
        if (!(leftOperand instanceof PhpTypedElement) || !(rightOperand instanceof PhpTypedElement)) {
            return 0;
        }
        int answer = 0;
        if (isString(((PhpTypedElement) leftOperand).getType().global(project))) {
            answer++;
        }
        if (isString(((PhpTypedElement) rightOperand).getType().global(project))) {
            answer++;
        }
        return answer;
    }

    /**
     * Only a type that is exactly \string counts; a union such as \string|null has two members and
     * fails the size check.
     */
    private static boolean isString(PhpType phpType) {
        return phpType.getTypes().contains("\\string") && phpType.getTypes().size() == 1;
    }

    /**
     * Fix for '+', registered only by visitPhpBinaryExpression when both operands are strings, so
     * the descriptor's element is the BinaryExpression the cast expects.
     */
    private static class ReplacePlusToConcatQuickFix implements LocalQuickFix {
        @NotNull
        @Override
        public String getName() {
            if ("Replace '+' to '.'" == null) {
                throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/inspections/probablyBug/PhpWrongStringConcatenationInspection$ReplacePlusToConcatQuickFix.getName must not return null");
            }
            return "Replace '+' to '.'";
        }

        /**
         * The family name is the same label that getName returns.
         */
        @NotNull
        @Override
        public String getFamilyName() {
            String name = getName();
            if (name == null) {
                throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/inspections/probablyBug/PhpWrongStringConcatenationInspection$ReplacePlusToConcatQuickFix.getFamilyName must not return null");
            }
            return name;
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            // These checks enforce the @NotNull parameter contract at run time with
            // IllegalArgumentException.
            if (project == null) {
                throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/lang/inspections/probablyBug/PhpWrongStringConcatenationInspection$ReplacePlusToConcatQuickFix.applyFix must not be null");
            }
            if (descriptor == null) {
                throw new IllegalArgumentException("Argument 1 for @NotNull parameter of com/jetbrains/php/lang/inspections/probablyBug/PhpWrongStringConcatenationInspection$ReplacePlusToConcatQuickFix.applyFix must not be null");
            }
            BinaryExpression binaryExpression = (BinaryExpression) descriptor.getPsiElement();
            // Only the operator token is replaced and both operands stay as they are, so $a + $b
            // becomes $a . $b.
            binaryExpression.getOperation().replace(PhpPsiElementFactory.createOpConcat(project));
        }
    }

    /**
     * Fix for '+=', registered only by visitPhpSelfAssignmentExpression, so the cast to
     * SelfAssignmentExpression matches the element the problem was registered on.
     */
    private static class ReplacePlusAsgnToConcatAsgnQuickFix implements LocalQuickFix {
        @NotNull
        @Override
        public String getName() {
            if ("Replace '+=' to '.='" == null) {
                throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/inspections/probablyBug/PhpWrongStringConcatenationInspection$ReplacePlusAsgnToConcatAsgnQuickFix.getName must not return null");
            }
            return "Replace '+=' to '.='";
        }

        @NotNull
        @Override
        public String getFamilyName() {
            String name = getName();
            if (name == null) {
                throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/inspections/probablyBug/PhpWrongStringConcatenationInspection$ReplacePlusAsgnToConcatAsgnQuickFix.getFamilyName must not return null");
            }
            return name;
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            // These checks enforce the @NotNull parameter contract at run time with
            // IllegalArgumentException.
            if (project == null) {
                throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/lang/inspections/probablyBug/PhpWrongStringConcatenationInspection$ReplacePlusAsgnToConcatAsgnQuickFix.applyFix must not be null");
            }
            if (descriptor == null) {
                throw new IllegalArgumentException("Argument 1 for @NotNull parameter of com/jetbrains/php/lang/inspections/probablyBug/PhpWrongStringConcatenationInspection$ReplacePlusAsgnToConcatAsgnQuickFix.applyFix must not be null");
            }
            SelfAssignmentExpression selfAssignmentExpression = (SelfAssignmentExpression) descriptor.getPsiElement();
            // Only the operator token changes, so $s += 'x' becomes $s .= 'x'.
            selfAssignmentExpression.getOperation().replace(PhpPsiElementFactory.createOpConcatAsgn(project));
        }
    }
}
