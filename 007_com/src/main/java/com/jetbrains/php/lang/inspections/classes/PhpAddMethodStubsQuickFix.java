/*
 * Adds stub implementations to a PHP class for the abstract methods that the class's
 * `getMethods()` returns. `applyFix` validates the class first and stops with a message if
 * validation fails. The candidate methods are first given to a class-reference resolver. They are
 * then sorted by source position, and real methods are copied in one by one. Doc-declared methods
 * go to a magic-method handler that rewrites the class doc and may add a call override. Finally,
 * class imports are added for everything that was inserted.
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
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAddMethodStubsQuickFix extends PhpQuickFixBase {
  public static final String FIX_NAME = "Add method stubs";

  @NotNull
  public String getName() {
    return FIX_NAME;
  }

  @NotNull
  public String getFamilyName() {
    return "create";
  }

  /**
   * Acts only when the problem element is a PhpClass. A non-empty message from `validateClass` is
   * shown, and the class is left unchanged.
   */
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
    addAbstractMethodsFromSuperclass((PhpClass) element, project);
  }

  private static void addAbstractMethodsFromSuperclass(PhpClass klass, @NotNull Project project) {
    // Keyed by method name, so there is one entry per name, and a later abstract method with the
    // same name replaces an earlier one.
    final Map<String, Method> methodsToImplement = new HashMap<String, Method>();
    for (Method method : klass.getMethods()) {
      if (method.isAbstract()) {
        methodsToImplement.put(method.getName(), method);
      }
    }

    PhpClassReferenceResolver referenceResolver = new PhpClassReferenceResolver();
    // The originals are processed before any stub is inserted, so the resolver can later import
    // the class names used in the copied stubs.
    referenceResolver.processElements(methodsToImplement.values());

    final List<PsiElement> insertedStubs = new ArrayList<PsiElement>();
    // Created lazily, so the class doc and call override are touched only when at least one
    // doc-declared method is among the candidates.
    PhpImplementCallMagicMethodsHandler magicMethodsHandler = null;

    for (Method m : orderMethodsAsInOriginalFiles(methodsToImplement.values())) {
      if (m instanceof PhpDocMethod) {
        if (magicMethodsHandler == null) {
          magicMethodsHandler = new PhpImplementCallMagicMethodsHandler(project, klass);
        }

        magicMethodsHandler.addDocMethod((PhpDocMethod) m);
        continue;
      }

      PsiElement inserted = addMethodStub(klass, m);
      if (inserted != null) {
        insertedStubs.add(inserted);
      }
    }

    if (magicMethodsHandler != null) {
      // The updated doc comment and any call override are added to `insertedStubs` so their class
      // references get imported too.
      PsiElement docComment = magicMethodsHandler.updateClassDoc();
      if (docComment != null) {
        insertedStubs.add(docComment);
      }
      PsiElement overridenMethodCall = magicMethodsHandler.overrideCallMethodIfNeeded();
      if (overridenMethodCall != null) {
        insertedStubs.add(overridenMethodCall);
      }
    }

    final PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(klass);
    // Importing needs a scope that can hold `use` statements. The code assumes the class always
    // has one.
    assert scopeHolder != null;

    referenceResolver.importReferences(scopeHolder, insertedStubs);
  }

  @Nullable
  private static PsiElement addMethodStub(PhpClass klass, Method method) {
    PsiElement insertedMethod = null;
    // Generates the overriding method's source text, copying the doc comment when the method is
    // abstract. It then parses that text inside a throwaway class.
    final String template = PhpCodeUtil.createOverridingMethodText(klass, method, PhpDocCreationOption.COPY_IF_ABSTRACT);
    final PhpClass container = PhpCodeUtil.createClassFromMethodTemplate(klass, klass.getProject(), template);
    if (container != null) {
      // Walks the throwaway class's children and copies doc comments and methods into the real
      // class, each inserted before its last child so they land inside the body. Only the last
      // copied method is returned. Copied doc comments are not returned, and the result is null if
      // parsing produced no container or no method.
      for (PsiElement childElement = container.getFirstPsiChild(); childElement != null; childElement = childElement.getNextSibling()) {
        ASTNode childNode = childElement.getNode();
        if (childNode != null) {
          if (childElement instanceof PhpDocComment) {
            klass.addBefore(childElement, klass.getLastChild());
          }

          if (childNode.getElementType() == PhpStubElementTypes.CLASS_METHOD) {
            insertedMethod = klass.addBefore(childElement, klass.getLastChild());
          }
        }
      }
    }
    return insertedMethod;
  }

  /**
   * Returns a sorted copy and leaves the caller's collection untouched. Methods in the same file
   * are ordered by text offset: offsets 50 and 10 in one file put the method at 10 first. Methods
   * from different files are ordered by file name, so A.php comes before B.php. Files that share a
   * name compare as equal and keep their prior order, because `Collections.sort` is stable.
   */
  public static Collection<Method> orderMethodsAsInOriginalFiles(Collection<Method> members) {
    members = new ArrayList<Method>(members);
    Collections.sort((List<Method>) members, new Comparator<Method>() {
      public int compare(Method o1, Method o2) {
        PsiElement psiElement = o1.getOriginalElement();
        PsiElement secondElement = o2.getOriginalElement();
        PsiFile containingFile = psiElement.getContainingFile();
        PsiFile secondFile = secondElement.getContainingFile();
        if (containingFile == secondFile) {
          return psiElement.getTextOffset() - secondElement.getTextOffset();
        }
        return containingFile.getName().compareTo(secondFile.getName());
      }
    });
    return members;
  }

}
