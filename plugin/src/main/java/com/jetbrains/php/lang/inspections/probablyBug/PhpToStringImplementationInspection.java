/*
 * Warns where a PHP value is converted to a string but its type has no usable __toString. It
 * inspects echo and print arguments, both operands of the "." operator and both sides of ".=". For
 * each such element, checkToStringImplementation walks the subtree with a recursive visitor. That
 * visitor works out a type for each expression, variable, field, method or function call and tests
 * it with checkType against the PhpIndex. The STRICT_MODE flag changes the test from "some type
 * can convert" to "every type must convert". OptionsPanel builds the settings checkbox that writes
 * STRICT_MODE.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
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
     * Read by checkType on every check. false reports a value only when none of its types can
     * convert. true reports it when any type cannot.
     */
    public boolean STRICT_MODE = false;

    /**
     * Settings panel with one checkbox bound to the outer inspection's STRICT_MODE field.
     */
    public class OptionsPanel {
        private JPanel myOptionsPanel;
        private JCheckBox myStrictModeCheckBox;

        /**
         * The checkbox starts from the current flag value, and every state change writes straight
         * back to STRICT_MODE.
         */
        public OptionsPanel() {
            setupUI();
            myStrictModeCheckBox.setSelected(STRICT_MODE);
            myStrictModeCheckBox.getModel().addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent changeEvent) {
                    STRICT_MODE = myStrictModeCheckBox.isSelected();
                }
            });
        }

        public JPanel getComponent() {
            return myOptionsPanel;
        }

        /**
         * Builds a 2x2 grid. The checkbox sits in row 0, column 0. A horizontal spacer in row 0,
         * column 1 pushes it left, and a vertical spacer across row 1 pushes it to the top.
         */
        private void setupUI() {
            final JPanel panel1 = new JPanel();
            myOptionsPanel = panel1;
            panel1.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
            final JCheckBox checkBox1 = new JCheckBox();
            myStrictModeCheckBox = checkBox1;
            loadButtonText(checkBox1, ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.method.to.string.is.not.implemented.strict.mode"));
            panel1.add(checkBox1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));

            final Spacer spacer1 = new Spacer();
            panel1.add(spacer1, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1,
                    GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));

            final Spacer spacer2 = new Spacer();
            panel1.add(spacer2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));

        }

        /**
         * Returns the same panel as getComponent.
         */
        public JComponent getRootComponent() {
            return myOptionsPanel;
        }

        /**
         * Strips '&' markers from the label and uses the first marked character as the mnemonic.
         * "Strict &mode" becomes "Strict mode" with mnemonic 'm' at index 7, because seven
         * characters were already appended. "&&" yields a literal '&' and no mnemonic.
         */
        private void loadButtonText(AbstractButton button, String text) {
            StringBuffer result = new StringBuffer();
            boolean haveMnemonic = false;
            char mnemonic = '\0';
            int mnemonicIndex = -1;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '&') {
                  i++;
                  // A trailing '&' has no character after it, so it is dropped and the scan ends.
                  if (i == text.length()) break;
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
     * The top-level visitor only chooses which operands take part in a string conversion. The
     * actual type checks happen in checkToStringImplementation.
     */
    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        return new PhpElementVisitor() {
            @Override
            public void visitPhpEchoStatement(PhpEchoStatement echoStatement) {
                checkToStringImplementation(echoStatement, holder);
            }

            @Override
            public void visitPhpPrint(PhpPrintExpression printExpression) {
                checkToStringImplementation(printExpression, holder);
            }

            // Only concatenation converts its operands to strings. Other binary operators are
            // ignored here, and each operand is checked separately.
            @Override
            public void visitPhpBinaryExpression(BinaryExpression expression) {
                if (expression.getOperationType() == PhpTokenTypes.opCONCAT) {
                    checkToStringImplementation(expression.getLeftOperand(), holder);
                    checkToStringImplementation(expression.getRightOperand(), holder);
                }
            }

            // For ".=", both the target variable and the appended value are converted, so both are
            // checked.
            @Override
            public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
                PsiElement operation = expression.getOperation();
                if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.opCONCAT_ASGN)) {
                    checkToStringImplementation(expression.getVariable(), holder);
                    checkToStringImplementation(expression.getValue(), holder);
                }
            }

            // A null operand, for example from incomplete code, is ignored. Otherwise the element
            // and its subtree are visited, and each problem is reported on the sub-element whose
            // type failed.
            private void checkToStringImplementation(@Nullable PsiElement element, @NotNull final ProblemsHolder holder) {
                if (element == null) {
                    return;
                }

                Project project = element.getProject();
                // Shared by the nested visitor for class, function and FQN lookups.
                final PhpIndex index = PhpIndex.getInstance(project);

                element.accept(new PhpRecursiveElementVisitor() {
                    @Override
                    public void visitPhpTernaryExpression(TernaryExpression expression) {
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

                    // Ternary, binary, unary and new expressions are judged by the type of the
                    // whole expression.
                    private void checkExpressionType(PhpExpression expression) {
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

                    // The member's own declared type is checked rather than the reference's, by
                    // looking the member up in every class named by the receiver's type. An
                    // unknown receiver type stops the check, so nothing is reported.
                    private void checkClassMember(MemberReference reference, boolean isMethod) {
                        PhpExpression expression = reference.getClassReference();
                        PhpType phpType = (expression == null) ? null : expression.getType();
                        if (phpType == null || phpType.isUndefined()) {
                            return;
                        }

                        // A union receiver type such as "\A|\B" checks the member in both classes.
                        // Each class with a matching member can register its own problem on the
                        // same reference.
                        for (String type : phpType.getTypes()) {
                            for (PhpClass clazz : index.getClassesByFQN(type)) {
                                PhpClassMember member = getClassMember(clazz, reference, isMethod);
                                if (member != null) {
                                    checkImplementation(reference, member.getType());
                                }
                            }
                        }
                    }

                    @Nullable
                    private PhpClassMember getClassMember(PhpClass clazz, MemberReference reference, boolean isMethod) {
                        if (isMethod) {
                            return clazz.findMethodByName(reference.getNameCS());
                        } else {
                            return clazz.findFieldByName(reference.getNameCS(), false);
                        }
                    }

                    // Looks functions up by short name only, so every indexed function with that
                    // name is checked against the call.
                    @Override
                    public void visitPhpFunctionCall(FunctionReference reference) {
                        Collection<Function> functions = index.getFunctionsByName(reference.getName());

                        for (Function function : functions) {
                            checkImplementation(reference, function.getType());
                        }
                    }

                    @Override
                    public void visitPhpVariable(Variable variable) {
                        checkImplementation(variable, variable.getType());
                    }

                    // The type is resolved relative to the element's location and its null part is
                    // removed before testing. The message shows the resolved type.
                    private void checkImplementation(@NotNull PsiElement annotationElement, @NotNull PhpType type) {
                        PhpType completedType = type.globalLocationAware(annotationElement).filterNull();
                        if (!checkType(completedType)) {
                            holder.registerProblem(annotationElement,
                                    PhpBundle.message("inspection.method.to.string.is.not.implemented", completedType));
                        }
                    }

                    // Returns true when no problem should be reported.
                    private boolean checkType(@NotNull PhpType phpType) {
                        // Unknown, incomplete or empty types are never reported.
                        if (phpType.isUndefined() || !phpType.isComplete() || phpType.getTypes().isEmpty()) {
                            return true;
                        }

                        // A type can convert when it is unresolved, primitive, or names a class
                        // that hasHasToString accepts. In non-strict mode the first convertible
                        // type ends the loop with true. In strict mode the first non-convertible
                        // one ends it with false. For "\Foo|string", where Foo lacks __toString,
                        // non-strict returns true because of string, and strict returns false
                        // because of Foo.
                        for (String type : phpType.getTypes()) {
                            boolean canBeConverted = PhpType.isUnresolved(type) || PhpType.isPrimitiveType(type) ||
                                    hasToStringImplementation(index.getAnyByFQN(type));

                            if (canBeConverted && !STRICT_MODE) {
                                return true;
                            } else if (!canBeConverted && STRICT_MODE) {
                                return false;
                            }
                        }

                        // Reached only when no early return fired. In non-strict mode that means
                        // no type could convert, so the result is false. In strict mode every type
                        // converted, so the result is true.
                        return STRICT_MODE;
                    }

                    // True if any class sharing the FQN qualifies. An empty collection, meaning
                    // nothing indexed under that name, gives false, so that type counts as not
                    // convertible.
                    private boolean hasToStringImplementation(Collection<PhpClass> classes) {
                        for (PhpClass clazz : classes) {
                            // A non-interface abstract class is accepted without a __toString
                            // check.
                            if ((!clazz.isInterface() && clazz.isAbstract()) || clazz.findMethodByName("__toString") != null) {
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
                        // Array access is not checked
                    }

                    @Override
                    public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
                        // Do not check assignments
                    }

                    @Override
                    public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
                        // Do not check self assignments
                    }

                    @Override
                    public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
                        // Do not check assignments
                    }

                    @Override
                    public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
                        // Array creation is not checked
                    }

                    @Override
                    public void visitPhpIsset(PhpIsset issetExpression) {
                        // This expression does not use string casting
                    }

                    @Override
                    public void visitPhpEmpty(PhpEmpty emptyExpression) {
                        // This expression does not use string casting
                    }
                });
            }
        };
    }

    /**
     * Creates a new panel each time, which reads STRICT_MODE when it is constructed.
     */
    @Override
    public JComponent createOptionsPanel() {
        return new OptionsPanel().getComponent();
    }
}
