/*
 * Reports PHP class hierarchy errors as inspection problems. Each own method of a visited class
 * whose name differs from the class name is compared with every super member found by
 * PhpClassHierarchyUtils. The checks cover a static mismatch, an abstract method over a concrete
 * one, overriding a final method, narrowed visibility, and a signature incompatible with an
 * abstract super; each is marked on the method name. A concrete class that still has abstract
 * methods is then flagged across its header, and PhpAddMethodStubsQuickFix is offered in
 * on-the-fly mode.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ex.ProblemDescriptorImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpHierarchyChecksInspection extends PhpInspection {

    /**
     * One fix instance is shared by all reported problems; FIXES wraps it as the array the problem
     * descriptor takes.
     */
    private static final PhpAddMethodStubsQuickFix FIX = new PhpAddMethodStubsQuickFix();
    private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{FIX};

    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
        PhpElementVisitor visitor = new PhpElementVisitor() {
            @Override
            public void visitPhpClass(final PhpClass clazz) {
                // Only methods declared in this class are compared with supers here; the
                // abstract-method check further down uses getMethods instead.
                Method[] methods = clazz.getOwnMethods();

                for (final Method method : methods) {
                    final String methodName = method.getName();
                    final PhpClass parentClass = method.getContainingClass();
                    final PsiElement node = method.getNameIdentifier();

                    // A method without a name, containing class or name identifier has nowhere to
                    // report a problem, so it is skipped.
                    if (methodName == null || parentClass == null || node == null) {
                        continue;
                    }

                    // A method named like its class, compared case-insensitively, is not compared
                    // with super members at all.
                    if (!methodName.equalsIgnoreCase(parentClass.getName())) {
                        PhpClassHierarchyUtils.processSuperMembers(method, new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
                            public boolean process(PhpClassMember classMember, PhpClass superClass, PhpClass baseClass) {
                                // The processor receives super members of a method, so the cast
                                // assumes each one is a Method.
                                Method superMethod = (Method) classMember;
                                // Built only in on-the-fly mode, as the class name, '::' for
                                // static or '->' otherwise, the method name and its formatted
                                // parameters. In batch mode it stays null and is never read,
                                // because every message that uses it sits behind the same
                                // isOnTheFly test.
                                String superMethodName = isOnTheFly
                                                         ? PhpPresentationUtil.formatParameters(
                                                                 new StringBuilder().append(superMethod.getContainingClass().getName())
                                                                     .append(superMethod.isStatic() ? "::" : "->").append(superMethod.getName()),
                                                                 superMethod.getParameters())
                                                             .toString()
                                                         : null;

                                // A static super with a non-static override gives "Cannot make
                                // static method Base::f(...) non static"; the reverse case puts "
                                // non" before the first "static" instead.
                                if (superMethod.isStatic() != method.isStatic()) {
                                    holder.registerProblem(node, isOnTheFly
                                                                 ? "Cannot make" + (superMethod.isStatic()
                                                                 ? ""
                                                                 : " non") + " static method " +
                                                                   superMethodName +
                                                                   (method.isStatic() ? "" : " non") +
                                                                   " static"
                                                                 : "Cannot make static method non static and vice versa");
                                }

                                // An abstract override is an error only when the super method is
                                // concrete and the base class is not an interface.
                                if (!baseClass.isInterface() && !superMethod.isAbstract() && method.isAbstract()) {
                                    holder.registerProblem(node, isOnTheFly
                                                                 ? "Cannot make non abstract method " + superMethodName + " abstract"
                                                                 : "Cannot make non abstract method abstract");
                                }

                                if (superMethod.isFinal()) {
                                    holder.registerProblem(node, isOnTheFly
                                                                 ? "Cannot override final method " + superMethodName
                                                                 : "Cannot override final method ");
                                }

                                // Access levels are compared numerically: a higher super level
                                // means the override lowered visibility. __construct and
                                // __destruct are exempt only when PhpLangUtil.isObject holds for
                                // the super method's class.
                                if (superMethod.getAccess().getLevel() > method.getAccess().getLevel() &&
                                    ((!"__construct".equals(superMethod.getName()) && !"__destruct".equals(superMethod.getName())) ||
                                        !PhpLangUtil.isObject(superMethod.getContainingClass()))
                                        ) {
                                    holder.registerProblem(node, isOnTheFly
                                                                 ? "Cannot make " +
                                                                   superMethod.getAccess() +
                                                                   " method " +
                                                                   superMethodName +
                                                                   " " + method.getAccess()
                                                                 : "Cannot make method visibility lower than super's ");
                                }

                                // Signatures are checked only against abstract super methods,
                                // using declarationsCompatible below.
                                if (superMethod.isAbstract() && !declarationsCompatible(superMethod, method)) {
                                    if (isOnTheFly) {
                                        holder.registerProblem(node, "Declaration must be compatible with " +
                                                                     superMethodName);
                                    }
                                    else {
                                        holder.registerProblem(node, "Declaration must be compatible with super");
                                    }
                                }

                                // Returning true lets processSuperMembers continue, so one method
                                // can collect problems from several supers.
                                return true;
                            }
                        });
                    }
                }

                // Abstract classes, interfaces and traits may keep abstract methods, so the
                // remaining check applies to concrete classes only.
                if (clazz.isAbstract() || clazz.isInterface() || clazz.isTrait()) {
                    return;
                }

                Collection<Method> classMethods = clazz.getMethods();
                List<Method> abstractMethods = new ArrayList<Method>();
                for (Method method : classMethods) {
                    if (method.isAbstract()) {
                        abstractMethods.add(method);
                    }
                }
                // With one method the text reads "method 'foo'"; with three it reads "methods
                // 'foo', 'bar', 'baz'", with commas only between names.
                if (abstractMethods.size() > 0) {
                    StringBuilder abstractMethodList = new StringBuilder();
                    if (abstractMethods.size() == 1) {
                        abstractMethodList.append("method ").append("'").append(abstractMethods.get(0).getName()).append("'");
                    }
                    else {
                        abstractMethodList.append("methods ");
                        Iterator<Method> iterator = abstractMethods.iterator();
                        while (iterator.hasNext()) {
                            final Method next = iterator.next();
                            abstractMethodList.append("'").append(next.getName()).append("'");
                            if (iterator.hasNext()) {
                                abstractMethodList.append(", ");
                            }
                        }
                    }
                    PsiElement endNode;
                    // The highlight runs from the class's first child to the implements list if
                    // interfaces are implemented, else to the extends list if there is a
                    // superclass, else to the name node, else covers only the first child.
                    if (clazz.getImplementedInterfaces().length > 0) {
                        endNode = PsiTreeUtil.getChildOfType(clazz, ImplementsList.class);
                    }
                    else if (clazz.getSuperClass() != null) {
                        endNode = PsiTreeUtil.getChildOfType(clazz, ExtendsList.class);
                    }
                    else if (clazz.getNameNode() != null) {
                        endNode = clazz.getNameNode().getPsi();
                    }
                    else {
                        endNode = clazz.getFirstChild();
                    }
                    // The descriptor is built directly so the problem spans a range of elements;
                    // the quick fix is attached only on the fly.
                    ProblemDescriptor desc = new ProblemDescriptorImpl(clazz.getFirstChild(), endNode,
                                                                       PhpBundle.message("inspection.hierarchyChecks.descr",
                                                                                         abstractMethodList.toString()),
                                                                       isOnTheFly ? FIXES : LocalQuickFix.EMPTY_ARRAY,
                                                                       ProblemHighlightType.GENERIC_ERROR_OR_WARNING, false,
                                                                       null, isOnTheFly);
                    holder.registerProblem(desc);
                }
            }
        };
        return visitor;
    }

    /**
     * Returns false as soon as the override has fewer parameters than the super, or a shared
     * position differs in pass-by-reference or declared type, or is required where the super's is
     * optional. E.g. with matching types and by-ref flags, super (a, b = 1) accepts (a, b = 1, c =
     * 2), but (a, b, c = 2) fails at b and (a, b = 1, c) fails at c.
     */
    private static boolean declarationsCompatible(Method superMethod, Method method) {
        Parameter[] parameters = method.getParameters();
        Parameter[] superParams = superMethod.getParameters();
        if (parameters.length < superParams.length) {
            return false;
        }
        for (int i = 0, length = superParams.length; i < length; ++i) {
            Parameter superParameter = superParams[i];
            Parameter parameter = parameters[i];
            if (parameter.isPassByRef() != superParameter.isPassByRef()) {
                return false;
            }
            if (superParameter.isOptional() && !parameter.isOptional()) {
                return false;
            }
            // Declared types are compared with equals, so they must match exactly rather than
            // merely be related.
            if (!parameter.getDeclaredType().equals(superParameter.getDeclaredType())) {
                return false;
            }
        }
        // parameters beyond the super method's must all be optional
        for (int i = superParams.length, length = parameters.length; i < length; ++i) {
            Parameter parameter = parameters[i];
            if (!parameter.isOptional()) {
                return false;
            }
        }
        return true;
    }
}
