/*
 * Error-level inspection for PHP class hierarchies. For each method a class declares itself, the
 * visitor walks every super method found by PhpClassHierarchyUtils.processSuperMethods. It reports
 * static/non-static mismatches, a concrete method made abstract, overriding a final method,
 * lowered visibility, and signatures incompatible with an abstract super method. Then, for a class
 * that is not abstract, an interface or a trait, it lists every method still abstract. It raises
 * one problem spanning the class header and offers PhpAddMethodStubsQuickFix on the fly.
 * On-the-fly messages name the super method with its parameters; batch messages stay generic.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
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
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpHierarchyChecksInspection extends PhpInspection {
    @NotNull
    @Override
    public HighlightDisplayLevel getDefaultLevel() {
        return HighlightDisplayLevel.ERROR;
    }

    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
        PhpElementVisitor visitor = new PhpElementVisitor() {

            @Override
            public void visitPhpClass(final PhpClass clazz) {
                for (final Method method : clazz.getOwnMethods()) {

                    final String name = method.getName();
                    final PhpClass containingClass = method.getContainingClass();
                    final PsiElement node = method.getNameIdentifier();

                    // Problems are anchored on the method's name identifier, so methods lacking
                    // it, a name or a containing class cannot be reported and are skipped.
                    if (name == null || containingClass == null || node == null) continue;

                    // A method whose name equals its class name, ignoring case, is exempt from all
                    // super-method checks.
                    if (name.equalsIgnoreCase(containingClass.getName())) continue;

                    PhpClassHierarchyUtils.processSuperMethods(method, new PhpClassHierarchyUtils.HierarchyMethodProcessor() {
                        public boolean process(final Method superMethod, PhpClass superClass, PhpClass baseClass) {

                            // Built only on the fly, e.g. "Base::foo" for a static super method or
                            // "Base->foo" otherwise, followed by its formatted parameters. In
                            // batch mode it stays null and is never used.
                            String name = isOnTheFly ?
                                            PhpPresentationUtil.formatParameters(
                                                new StringBuilder()
                                                .append(superMethod.getContainingClass().getName())
                                                .append(superMethod.isStatic() ? "::" : "->")
                                                .append(superMethod.getName()),
                                                superMethod.getParameters()).toString() : null;

                            // Example: a static super method overridden by an instance method
                            // yields "Cannot make static method Base::foo(...) non static".
                            if (superMethod.isStatic() != method.isStatic()) {
                                holder.registerProblem(node,
                                        isOnTheFly ? "Cannot make" + (superMethod.isStatic() ? "" : " non") + " static method " + name + (method.isStatic() ? "" : " non") + " static" : 
                                                     "Cannot make static method non static and vice versa");
                            }

                            // The abstract-from-concrete rule is not applied when the base class
                            // is an interface.
                            if (!baseClass.isInterface() && !superMethod.isAbstract() && method.isAbstract()) {
                                holder.registerProblem(node,
                                        isOnTheFly ? "Cannot make non abstract method " + name + " abstract" : "Cannot make non abstract method abstract");
                            }

                            if (superMethod.isFinal()) {
                                holder.registerProblem(node,
                                        isOnTheFly ? "Cannot override final method " + name : "Cannot override final method ");
                            }

                            // exception made for constructors and destructors of the helper object class
                            if (superMethod.getAccess().getLevel() > method.getAccess().getLevel()
                                    && (!"__construct".equals(superMethod.getName()) && !"__destruct".equals(superMethod.getName())
                                        || !"\\___PHPSTORM_HELPERS\\object".equals(superMethod.getContainingClass().getFQN()))) {
                                // Raised when the super method's access level is numerically
                                // greater than the override's. The only exemption is a __construct
                                // or __destruct declared in the \___PHPSTORM_HELPERS\object class;
                                // either condition alone does not exempt.
                                holder.registerProblem(node,
                                        isOnTheFly ? "Cannot make " + superMethod.getAccess() + " method " + name + " " + method.getAccess() : "Cannot make method visibility lower than super's ");
                            }

                            // Signature compatibility is only enforced against abstract super
                            // methods, and these problems never carry quick fixes.
                            if (superMethod.isAbstract() && !declarationsCompatible(superMethod, method)) {
                                if (isOnTheFly) {
                                    holder.registerProblem(node, "Declaration must be compatible with " + name,
                                            LocalQuickFix.EMPTY_ARRAY);
                                } else {
                                    holder.registerProblem(node, "Declaration must be compatible with super",
                                            LocalQuickFix.EMPTY_ARRAY);
                                }
                            }

                            return true;
                        }
                    }, true);
                }

                // Abstract classes, interfaces and traits may leave methods unimplemented, so the
                // missing-implementation check stops here for them.
                if (clazz.isAbstract() || clazz.isInterface() || clazz.isTrait()) return;

                // getMethods includes inherited members, so any method still abstract here is one
                // this concrete class leaves unimplemented or declares abstract itself.
                Collection<Method> methods = clazz.getMethods();

                List<Method> abstractMethods = new ArrayList<Method>();
                for (Method method : methods) {

                    if (method.isAbstract()) {
                        abstractMethods.add(method);
                    }
                }

                if (abstractMethods.size() > 0) {
                    StringBuilder methodList = new StringBuilder();
                    // One method gives "method 'foo'"; several give "methods 'foo', 'bar', 'baz'",
                    // with commas only between names.
                    if (abstractMethods.size() == 1) {
                        methodList.append("method '").append(abstractMethods.get(0).getName()).append("'");
                    } else {
                        methodList.append("methods ");
                        Iterator<Method> methodIterator = abstractMethods.iterator();
                        while (methodIterator.hasNext()) {
                            Method abstractMethod = methodIterator.next();
                            methodList.append("'").append(abstractMethod.getName()).append("'");
                            if (methodIterator.hasNext()) methodList.append(", ");
                        }
                    }

                    final PsiElement endNode;

                    // The highlight runs from the class's first child to the implements list, else
                    // the extends list, else the name, else the first child alone, covering the
                    // header without the body.
                    if (clazz.getImplementedInterfaces().length > 0) {
                        endNode = PsiTreeUtil.getChildOfType(clazz, ImplementsList.class);
                    } else if (clazz.getSuperClass() != null) {
                        endNode = PsiTreeUtil.getChildOfType(clazz, ExtendsList.class);
                    } else if (clazz.getNameNode() != null) {
                        endNode = clazz.getNameNode().getPsi();
                    } else {
                        endNode = clazz.getFirstChild();
                    }

                    // The add-stubs fix is attached only in on-the-fly mode; batch results get no
                    // fixes.
                    ProblemDescriptor descriptor = new ProblemDescriptorImpl(
                            clazz.getFirstChild(),
                            endNode,
                            PhpBundle.message("inspection.hierarchyChecks.descr", methodList.toString()),
                            isOnTheFly ? FIXES : LocalQuickFix.EMPTY_ARRAY,
                            ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                            false,
                            null,
                            isOnTheFly
                    );
                    holder.registerProblem(descriptor);
                }
            }
        };
        return visitor;
    }

    /**
     * One shared fix instance serves every problem; it keeps no fields, so sharing it is harmless.
     */
    private static final PhpAddMethodStubsQuickFix FIX = new PhpAddMethodStubsQuickFix();

    private static final LocalQuickFix[] FIXES = new LocalQuickFix[] {FIX};

    /**
     * An override is compatible when it has at least as many parameters as the super method. Each
     * shared position must match in optionality and declared type, and every extra parameter must
     * be optional.
     */
    private static boolean declarationsCompatible(Method superMethod, Method method) {
        Parameter[] parameters = method.getParameters();
        Parameter[] superParameters = superMethod.getParameters();
        if (parameters.length < superParameters.length) {
            return false;
        } else {
            for (int i = 0, superParametersLength = superParameters.length; i < superParametersLength; i++) {
                Parameter superParameter = superParameters[i];
                Parameter parameter = parameters[i];
                if (parameter.isOptional() != superParameter.isOptional()
                        || !parameter.getDeclaredType().equals(superParameter.getDeclaredType())) {
                    return false;
                }
            }
            // Example: super (a, b=1) against override (a, b=1, c=2) passes. Against (a, b=1, c)
            // it fails here because c is required. Against (a) it already failed the length check.
            for (int i = superParameters.length, length = parameters.length; i < length; i++) {
                Parameter parameter = parameters[i];
                if (!parameter.isOptional()) return false;
            }
            return true;
        }
    }
}
