/*
 * Quick fix that adds stub implementations of the abstract methods a PHP class inherits but does
 * not implement. applyFix does nothing unless the problem element is a PhpClass. For such a class
 * it gathers unimplemented abstract methods from every class returned by getSupers and sorts them
 * by file and position. For each one it generates overriding method text, parses it into a
 * throwaway class, and copies that class's doc comments and method elements into the target class.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpAddMethodStubsQuickFix implements LocalQuickFix {
    public static final String FIX_NAME = "Add method stubs";

    @NotNull
    public String getName() {
        return FIX_NAME;
    }

    @NotNull
    public String getFamilyName() {
        return "create";
    }

    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
        PsiElement element = descriptor.getPsiElement();

        if (!(element instanceof PhpClass)) return;

        addAbstractMethodsFromSuperclass((PhpClass) element);
    }

    /**
     * Each abstract method is recorded in processedMethods once seen, so a method reached through
     * several supertypes is stubbed at most once; non-abstract methods are never recorded and are
     * simply skipped.
     */
    private static void addAbstractMethodsFromSuperclass(PhpClass clazz) {
        final PhpClass[] superClasses = clazz.getSupers();
        Set<Method> processedMethods = new HashSet<Method>();
        Collection<Method> methodsToImplement = new ArrayList<Method>();

        for (PhpClass superClass : superClasses) {
            for (Method method : superClass.getMethods()) {

                if (processedMethods.contains(method)) continue;

                if (method.isAbstract()) {

                    if (!PhpCodeUtil.isImplemented(clazz, method))
                        methodsToImplement.add(method);

                    processedMethods.add(method);
                }
            }
        }

        // order methods as they were in super class
        for (Method m : orderMethodsAsInOriginalFiles(methodsToImplement)) {
            addMethodStub(clazz, m);
        }
    }

    /**
     * Nothing is added when createClassFromMethodTemplate returns null. Every copied element goes
     * before the class's current last child, so successive stubs keep the order produced by
     * orderMethodsAsInOriginalFiles.
     */
    private static void addMethodStub(PhpClass clazz, Method method) {
        String template = PhpCodeUtil.createOverridingMethodText(method);

        PhpClass container = PhpCodeUtil.createClassFromMethodTemplate(clazz, clazz.getProject(), template);

        if (container != null) {

            for (PsiElement childElement = container.getFirstPsiChild(); childElement != null; childElement = childElement.getNextSibling()) {
                ASTNode childNode = childElement.getNode();
                if (childNode == null) continue;

                // A doc comment is copied ahead of the method that follows it, so a generated stub
                // keeps its documentation.
                if (childElement instanceof PhpDocComment) {
                    clazz.addBefore(childElement, clazz.getLastChild());
                }

                if (childNode.getElementType() == PhpStubElementTypes.CLASS_METHOD) {
                    clazz.addBefore(childElement, clazz.getLastChild());
                }               
            }
        }
    }

    /**
     * Sorts a copy, so the caller's collection keeps its order.
     */
    public static Collection<Method> orderMethodsAsInOriginalFiles(Collection<Method> members) {
        members = new ArrayList<Method>(members);
        Collections.sort((List<Method>) members, new Comparator<Method>() {
            public int compare(Method o1, Method o2) {
                PsiElement psiElement = o1.getOriginalElement();
                PsiElement psiElement2 = o2.getOriginalElement();
                PsiFile containingFile = psiElement.getContainingFile();
                PsiFile containingFile2 = psiElement2.getContainingFile();
                // Methods in the same file compare by ascending text offset: offsets 120 and 40
                // give 80, so the method at 40 comes first. Methods in different files compare by
                // file name. Two distinct files with equal names compare as 0 and keep their input
                // order, because Collections.sort is stable.
                if (containingFile == containingFile2) {
                    return psiElement.getTextOffset() - psiElement2.getTextOffset();
                }
                return containingFile.getName().compareTo(containingFile2.getName());
            }
        });
        return members;
    }
}
