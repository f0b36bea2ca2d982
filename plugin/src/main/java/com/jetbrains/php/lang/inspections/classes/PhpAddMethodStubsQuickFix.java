/*
 * Quick fix that inserts overriding stubs for abstract methods a PHP class inherits but does not
 * implement. applyFix checks that the target is a PhpClass and that validateClass reports no
 * error. It then gathers the missing methods from all supers, collects the class references they
 * use, and inserts the stubs sorted by source file and position. Finally it imports those
 * references into the class's use scope. Methods that exist only as PhpDocMethod entries go
 * through PhpImplementCallMagicMethodsHandler instead of getting a stub each.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.actions.generation.PhpDocCreationOption;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAddMethodStubsQuickFix extends PhpQuickFixBase{
    public static final String FIX_NAME = "Add method stubs";
    @Override
    @NotNull
    public String getName() {
        return FIX_NAME;
    }

    @NotNull
    public String getFamilyName() {
        return "create";
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
        PsiElement element = descriptor.getPsiElement();
        if (!(element instanceof PhpClass)) {
            return;
        }
        String error = validateClass(project, (PhpClass) element);
        if (StringUtil.isNotEmpty(error)) {
            showErrorMessage(project, error, element);
            return;
        }

        addAbstractMethodsFromSuperclass((PhpClass)element, project);
    }

    private static void addAbstractMethodsFromSuperclass(final PhpClass klass, @NotNull Project project) {
        PhpClass[] superClasses = klass.getSupers();
        // processedMethods stops a Method from being examined twice when several supers return it.
        // methodsToImplement is keyed by name, so the first unimplemented abstract method found
        // for a name, in getSupers order, wins.
        Set<Method> processedMethods = new HashSet<Method>();
        Map<String, Method> methodsToImplement = new HashMap<String, Method>();
        for (PhpClass superClass : superClasses) {
            for (Method method : superClass.getMethods()) {
                if (!processedMethods.contains(method) && method.isAbstract()) {
                    if (!PhpCodeUtil.isImplemented(klass, method) && !methodsToImplement.containsKey(method.getName())) {
                        methodsToImplement.put(method.getName(), method);
                    }
                    processedMethods.add(method);
                }
            }
        }

        PhpClassReferenceResolver referenceResolver = new PhpClassReferenceResolver();
        // Class references in the source methods are gathered here and later imported for the
        // inserted elements.
        referenceResolver.processElements(methodsToImplement.values());

        List<PsiElement> insertedStubs = new ArrayList<PsiElement>();
        PhpImplementCallMagicMethodsHandler magicMethodsHandler = null;
        for (Method m : orderMethodsAsInOriginalFiles(methodsToImplement.values())) {
            if (m instanceof PhpDocMethod) {
                // The handler is created on the first doc-declared method only and collects all of
                // them before the class doc is updated in one step.
                if (magicMethodsHandler == null) {
                    magicMethodsHandler = new PhpImplementCallMagicMethodsHandler(project, klass);
                }
                magicMethodsHandler.addDocMethod((PhpDocMethod) m);
            } else {
                PsiElement inserted = addMethodStub(klass, m);
                if (inserted != null) {
                    insertedStubs.add(inserted);
                }
            }
        }

        // Elements the handler produces, the updated doc comment and any call method it returns,
        // are also passed to the import step.
        if (magicMethodsHandler != null) {
            PsiElement docComment = magicMethodsHandler.updateClassDoc();
            if (docComment != null) {
                insertedStubs.add(docComment);
            }
            PsiElement overridenMethodCall = magicMethodsHandler.overrideCallMethodIfNeeded();
            if (overridenMethodCall != null) {
                insertedStubs.add(overridenMethodCall);
            }
        }

        // All inserted elements share the use-statement scope found for the class.
        PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(klass);
        assert scopeHolder != null;
        referenceResolver.importReferences(scopeHolder, insertedStubs);
    }

    @Nullable
    private static PsiElement addMethodStub(final PhpClass klass, Method method) {
        PsiElement insertedMethod = null;
        final String template = PhpCodeUtil.createOverridingMethodText(method, PhpDocCreationOption.COPY_IF_ABSTRACT);

        PhpClass container = PhpCodeUtil.createClassFromMethodTemplate(klass, klass.getProject(), template);

        if (container != null) {
            for (PsiElement el = container.getFirstPsiChild(); el != null; el = el.getNextSibling()) {
                ASTNode childNode = el.getNode();
                if (childNode != null) {
                    // Siblings are visited in order, so a doc comment is copied before the method
                    // it precedes; only the method copy is returned.
                    if (el instanceof PhpDocComment) klass.addBefore(el, klass.getLastChild());
                    if (childNode.getElementType() == PhpStubElementTypes.CLASS_METHOD) {
                        insertedMethod = klass.addBefore(el, klass.getLastChild());
                    }
                }
            }
        }

        return insertedMethod;
    }

    /**
     * Returns a sorted copy and leaves the caller's collection untouched. Methods from different
     * files are ordered by file name, methods in one file by the text offset of their original
     * elements; e.g. offsets 120 and 40 in one file put the second method first.
     */
    public static Collection<Method> orderMethodsAsInOriginalFiles(Collection<Method> members) {

        members = new ArrayList<Method>(members);
        Collections.sort((List<Method>)members, new Comparator<Method>() {
            public int compare(Method member1, Method member2) {
                PsiElement originalElement1 = member1.getOriginalElement();
                PsiElement originalElement2 = member2.getOriginalElement();

                PsiFile file1 = originalElement1.getContainingFile();
                PsiFile file2 = originalElement2.getContainingFile();

                if (file1 != file2) {
                    return file1.getName().compareTo(file2.getName());
                }

                return originalElement1.getTextOffset() - originalElement2.getTextOffset();
            }
        });

        return members;
    }
}
