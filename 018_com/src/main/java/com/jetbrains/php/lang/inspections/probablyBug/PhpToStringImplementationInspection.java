/*
 * Reports values used as strings whose class type lacks a __toString method. The outer visitor
 * finds the string contexts: echo, print, both operands of a '.' concatenation and both sides of
 * '.='. For each one, checkToStringImplementation walks the operand with a recursive visitor. That
 * visitor reads the types of expressions, member references, function calls and variables, and
 * resolves class names through PhpIndex. It registers a problem on the element whose type fails.
 * Assignments, arrays, isset and empty get empty handlers, so they raise no problem themselves.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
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
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPrintExpression;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 *
 * Code inspection related to __toString() function implementation.
 */
public class PhpToStringImplementationInspection extends PhpInspection {
    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        PhpElementVisitor visitor = new PhpElementVisitor() {

            @Override
            public void visitPhpEchoStatement(PhpEchoStatement echoStatement) {
                // The whole echo statement is handed over, so every argument inside it is reached
                // by the recursive check.
                checkToStringImplementation(echoStatement, holder);
            }

            @Override
            public void visitPhpPrint(PhpPrintExpression printExpression) {
                checkToStringImplementation(printExpression, holder);
            }

            @Override
            public void visitPhpBinaryExpression(BinaryExpression expression) {
                PsiElement operation = expression.getOperation();
                // Each step of the chain may be null; a missing operation leaves operationType
                // null, which matches no token type and skips the check.
                ASTNode operationNode = operation == null ? null : operation.getNode();
                IElementType operationType = operationNode == null ? null : operationNode.getElementType();
                // Only the concatenation operator counts here; other binary operators are left
                // alone. Each operand is checked on its own, so in $a . $b both $a and $b can be
                // reported.
                if (operationType == PhpTokenTypes.opCONCAT) {
                    checkToStringImplementation(expression.getLeftOperand(), holder);
                    checkToStringImplementation(expression.getRightOperand(), holder);
                }
            }

            @Override
            public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
                PsiElement operation = expression.getOperation();
                IElementType operationType = operation == null ? null : operation.getNode().getElementType();
                // For '.=' both the target variable and the appended value are checked, since both
                // take part in the string result.
                if (PhpTokenTypes.opCONCAT_ASGN == operationType) {
                    checkToStringImplementation(expression.getVariable(), holder);
                    checkToStringImplementation(expression.getValue_2(), holder);
                }
            }

            // Returns at once for a null operand. The project and index are read once per call and
            // shared by every visit method of the recursive visitor below. That visitor starts at
            // element itself, so an operand that is a bare variable is checked too.
            private void checkToStringImplementation(@Nullable final PsiElement element, @NotNull final ProblemsHolder holder) {
                if (element == null) {
                    return;
                }
                final Project project = element.getProject();
                final PhpIndex index = PhpIndex.getInstance(project);
                element.accept(new PhpRecursiveElementVisitor() {
                    // Ternary, binary, unary and new expressions are judged by the type of the
                    // whole expression; for new Foo() that type names \Foo.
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

                    // The expression is both the source of the type and the element that gets
                    // marked.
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

                    // Resolves the qualifier's type, such as the type of $obj in $obj->name, and
                    // returns early when it is missing or undefined. For every type name and every
                    // class the index holds under it, the member is looked up and its declared
                    // type is checked. Any problem is marked on the reference itself.
                    private void checkClassMember(MemberReference reference, boolean isMethod) {
                        PhpExpression expression = reference.getClassReference();
                        PhpType phpType = expression == null ? null : expression.getType();
                        if (phpType == null || phpType.isUndefined()) {
                            return;
                        }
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
                        // isMethod selects findMethodByName for method calls and findFieldByName
                        // for field reads; null when the class has no such member, which the
                        // caller skips.
                        return isMethod ? clazz.findMethodByName(reference.getNameCS()) :
                                clazz.findFieldByName(reference.getNameCS(), false);
                    }

                    @Override
                    public void visitPhpFunctionCall(FunctionReference reference) {
                        // Every function the index holds under the called name is checked, so when
                        // one name has several definitions, each return type is tested.
                        Collection<Function> functions = index.getFunctionsByName(reference.getName());
                        for (Function function : functions) {
                            checkImplementation(reference, function.getType());
                        }
                    }

                    @Override
                    public void visitPhpVariable(Variable variable) {
                        checkImplementation(variable);
                    }

                    // The type is made global against the project and passed through filterNull
                    // before the check; on failure the problem message carries that completed
                    // type.
                    private void checkImplementation(PsiElement annotationElement, PhpType type) {
                        PhpType completedType = type.global(project).filterNull();
                        if (!checkType(completedType)) {
                            holder.registerProblem(annotationElement,
                                                   PhpBundle.message("annotator.method.to.string", completedType));
                        }
                    }

                    private void checkImplementation(PhpNamedElement element) {
                        checkImplementation(element, element.getType());
                    }

                    // Returns true, meaning no problem, when the type is undefined or incomplete,
                    // since nothing can be decided. Primitive parts are skipped, as are class
                    // names the index cannot find. Example: for \Foo|string, string is skipped and
                    // \Foo resolves to one class that is neither abstract nor has __toString, so
                    // the result is false.
                    private boolean checkType(PhpType phpType) {
                        if (phpType.isUndefined() || !phpType.isComplete()) {
                            return true;
                        }
                        for (String type : phpType.getTypes()) {
                            if (!PhpType.isPrimitiveType(type)) {
                                Collection<PhpClass> classes = index.getClassesByFQN(type);
                                if (!classes.isEmpty() && !hasToStringImplementation(classes)) {
                                    return false;
                                }
                            }
                        }
                        return true;
                    }

                    // True as soon as one class of that name is abstract or has a __toString
                    // method found by findMethodByName; an abstract class passes because a
                    // concrete subclass may supply the method.
                    private boolean hasToStringImplementation(Collection<PhpClass> classes) {
                        for (PhpClass clazz : classes) {
                            if (clazz.isAbstract() || clazz.findMethodByName("__toString") != null) {
                                return true;
                            }
                        }
                        return false;
                    }

                    // Index access is passed over: neither the array nor the element read from it
                    // is checked.
                    @Override
                    public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
                        // ignore arrays
                    }

                    // Assignment, compound assignment and multi-assignment nodes inside an operand
                    // are passed over and raise no problem here.
                    @Override
                    public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
                        // ignore
                    }

                    @Override
                    public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
                        // ignore
                    }

                    @Override
                    public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
                        // ignore
                    }

                    // Array literals, isset() and empty() are passed over as well.
                    @Override
                    public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
                        // ignore
                    }

                    @Override
                    public void visitPhpIsset(PhpIsset issetExpression) {
                        // ignore
                    }

                    @Override
                    public void visitPhpEmpty(PhpEmpty emptyExpression) {
                        // ignore
                    }


                });
            }
        };

        return visitor;
    }

}
