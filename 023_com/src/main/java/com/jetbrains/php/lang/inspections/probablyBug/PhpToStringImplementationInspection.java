/*
 * Reports PHP values used as strings whose inferred type may have no __toString() conversion. The
 * visitor catches echo and print arguments, both operands of a concatenation and both sides of a
 * .= assignment, and passes each to checkToStringImplementation. That method checks the variables
 * interpolated into a string literal one by one, and any other typed element by its own type.
 * checkImplementation completes the type and asks checkType, which looks class types up in the
 * PhpIndex. STRICT_MODE, which the options panel also writes, decides whether one member type or
 * all of them must be convertible.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.PhpPrintExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class responsible for checking implementation of magic __toString() method on parameters
 * where string concatenation occurs
 */
public class PhpToStringImplementationInspection extends PhpInspection {

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        return new PhpElementVisitor() {
            @Override
            public void visitPhpEchoStatement(PhpEchoStatement echoStatement) {
                for (PhpPsiElement argument : echoStatement.getArguments()) {
                    checkToStringImplementation(argument, holder);
                }
            }

            @Override
            public void visitPhpPrint(PhpPrintExpression printExpression) {
                checkToStringImplementation(printExpression.getArgument(), holder);
            }

            @Override
            public void visitPhpBinaryExpression(BinaryExpression expression) {
                // Only the concatenation operator counts; operands of any other binary operator
                // are left unchecked.
                if (expression.getOperationType() == PhpTokenTypes.opCONCAT) {
                    checkToStringImplementation(expression.getLeftOperand(), holder);
                    checkToStringImplementation(expression.getRightOperand(), holder);
                }
            }

            @Override
            public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
                PsiElement operation = expression.getOperation();
                // .= converts both the target variable and the appended value, so both are
                // checked; other compound assignments are skipped.
                if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.opCONCAT_ASGN)) {
                    checkToStringImplementation(expression.getVariable(), holder);
                    checkToStringImplementation(expression.getValue_2(), holder);
                }
            }

            // Null and elements that are neither literals nor PhpTypedElement fall through both
            // branches and are ignored. For a literal only its Variable children are checked, so
            // "id: $user" checks $user, and a literal with no interpolation produces no report.
            private void checkToStringImplementation(@Nullable PsiElement element, @NotNull ProblemsHolder holder) {
                if (element instanceof StringLiteralExpression) {
                    // find all interpolated variables in string literal
                    List<Variable> variables = PhpPsiUtil.getChildren(element, Variable.INSTANCEOF);
                    for (Variable variable : variables) {
                        checkImplementation(variable, variable.getType(), holder);
                    }
                } else if (element instanceof PhpTypedElement) {
                    checkImplementation(element, ((PhpTypedElement) element).getType(), holder);
                }
            }
        };
    }

    private void checkImplementation(@NotNull PsiElement element, @NotNull PhpType type, @NotNull ProblemsHolder holder) {
        // Completing the type relative to the element's location resolves it in context, and
        // filterNull drops null from the type before it is judged.
        PhpType completedType =  type.globalLocationAware(element).filterNull();
        if (!checkType(completedType, PhpIndex.getInstance(element.getProject()))) {
            holder.registerProblem(element, PhpBundle.message("inspection.method.to.string.is.not.implemented", completedType));
        }
    }

    private boolean checkType(@NotNull PhpType phpType, @NotNull PhpIndex index) {
        // A type that is undefined, incomplete or empty can't be judged, so it passes; true here
        // means no problem is reported.
        if (!phpType.isUndefined() && phpType.isComplete() && !phpType.getTypes().isEmpty()) {
            for (String type : phpType.getTypes()) {
                // Unresolved and primitive types pass without a lookup. A class name with no match
                // in the index yields an empty collection, which counts as not convertible.
                boolean canBeConverted = PhpType.isUnresolved(type) || PhpType.isPrimitiveType(type) || hasToStringImplementation(index.getAnyByFQN(type));
                // In non-strict mode the first convertible type is enough; in strict mode the
                // first non-convertible type fails. For \Foo|string where Foo has no __toString,
                // non-strict passes on string and strict fails on Foo, whatever their order.
                if (canBeConverted && !STRICT_MODE) {
                    return true;
                }
                if (!canBeConverted && STRICT_MODE) {
                    return false;
                }
            }
            // Reached only when no early return fired: in strict mode every type was convertible
            // (true), and in non-strict mode none was (false, so a problem is reported).
            return STRICT_MODE;
        } else {
            return true;
        }
    }

    /**
     * @param classes Collection to search for __toString() method implementation
     * @return {@code true} if some class is abstract and not an interface, or has a __toString() method,
     * {@code false} otherwise
     */
    private static boolean hasToStringImplementation(Collection<PhpClass> classes) {
        for (PhpClass clazz : classes) {
            if ((!clazz.isInterface() && clazz.isAbstract()) || clazz.findMethodByName("__toString") != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Read by checkType on every evaluation and written by the options panel listener; false means
     * one convertible member type is enough.
     */
    public boolean STRICT_MODE = false;

    public JComponent createOptionsPanel() {
        PhpToStringImplementationInspection.OptionsPanel optionsPanel = new PhpToStringImplementationInspection.OptionsPanel();
        return optionsPanel.getComponent();
    }

    public class OptionsPanel {
        private JPanel myOptionsPanel;
        private JCheckBox myStrictModeCheckBox;

        public OptionsPanel() {
            // The checkbox starts from the current setting, and its listener writes each change
            // straight back into the enclosing inspection's STRICT_MODE, so later checks use the
            // new mode.
            myStrictModeCheckBox.setSelected(STRICT_MODE);
            myStrictModeCheckBox.getModel().addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    STRICT_MODE = myStrictModeCheckBox.isSelected();
                }
            });
        }

        public JPanel getComponent() {
            return myOptionsPanel;
        }
    }
}
