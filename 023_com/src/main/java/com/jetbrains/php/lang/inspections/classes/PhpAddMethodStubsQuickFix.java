/*
 * Implements every abstract method a PHP class exposes, once the class passes validation. Abstract
 * methods are collected by name, sorted by file name and text offset, and then either inserted as
 * generated stubs or, for doc-declared methods, queued on a magic-methods handler that later
 * updates the class doc. Every inserted element is then handed to a reference resolver, which
 * imports the class references the new code uses. applyFix is the entry point and
 * orderMethodsAsInOriginalFiles is also usable on its own.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fix that implements all unimplemented methods
 */
public class PhpAddMethodStubsQuickFix extends PhpQuickFixBase {
  /**
   * Returned by both getName and getFamilyName, so the fix and its family share one label.
   */
  public static final String FIX_NAME = "Add method stubs";

  @NotNull
  @Override
  public String getName() {
    return FIX_NAME;
  }

  @NotNull
  public String getFamilyName() {
    return getName();
  }

  @Override
  public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();
    // The fix does nothing unless the problem element is a PhpClass.
    if (!(element instanceof PhpClass)) return;

    String error = validateClass(project, (PhpClass)element);
    // A non-empty validation message is shown to the user, and the class is left unchanged.
    if (StringUtil.isNotEmpty(error)) {
      showErrorMessage(project, error, element);
      return;
    }

    addAbstractMethodsFromSuperclass((PhpClass) element, project);
  }

  private static void addAbstractMethodsFromSuperclass(PhpClass klass, @NotNull Project project) {
    // Keyed by name, so of two abstract methods with the same name only the last one iterated is
    // kept.
    Map<String, Method> methodsToImplement = new HashMap<>();
    Collection<Method> methods = klass.getMethods();
    for (Method method : methods) {
      if (method.isAbstract()) {
        methodsToImplement.put(method.getName(), method);
      }
    }

    PhpClassReferenceResolver referenceResolver = new PhpClassReferenceResolver();
    // The resolver is given the source methods before any stub exists, and its importReferences
    // call at the end then acts on the inserted copies.
    referenceResolver.processElements(methodsToImplement.values());

    List<PsiElement> insertedStubs = new ArrayList<PsiElement>();

    // Created lazily, so classes without doc-declared methods never build a handler.
    PhpImplementCallMagicMethodsHandler magicMethodsHandler = null;
    for (Method method : orderMethodsAsInOriginalFiles(methodsToImplement.values())) {
      if (method instanceof PhpDocMethod) {
        if (magicMethodsHandler == null) {
          magicMethodsHandler = new PhpImplementCallMagicMethodsHandler(project, klass);
        }
        magicMethodsHandler.addDocMethod((PhpDocMethod) method);
      } else {
        PsiElement inserted = addMethodStub(klass, method);
        if (inserted != null) {
          insertedStubs.add(inserted);
        }
      }
    }

    // The doc update and the call override run once, after all doc methods are queued, and each
    // non-null result is added so its references get imported.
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

    PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(klass);
    assert scopeHolder != null;
    referenceResolver.importReferences(scopeHolder, insertedStubs);
  }

  @Nullable
  private static PsiElement addMethodStub(PhpClass klass, Method method) {
    PsiElement insertedMethod = null;
    // The doc comment is copied according to PhpDocCreationOption.COPY_IF_ABSTRACT.
    String template = PhpCodeUtil.createOverridingMethodText(klass, method, PhpDocCreationOption.COPY_IF_ABSTRACT);

    // The method text is parsed inside a throwaway class, and its children are copied into the
    // real class.
    PhpClass container = PhpCodeUtil.createClassFromMethodTemplate(klass, klass.getProject(), template);
    if (container != null) {
      PsiElement childElement = container.getFirstPsiChild();
      while (childElement != null) {
        ASTNode childNode = childElement.getNode();
        if (childNode != null) {
          if (childElement instanceof PhpDocComment) {
            // Inserting before the last child keeps the stubs in call order, each new one after
            // the earlier ones. Doc comments are inserted but not returned.
            klass.addBefore(childElement, klass.getLastChild());
          }
          if (childNode.getElementType() == PhpStubElementTypes.CLASS_METHOD) {
            // If the template holds several methods, only the last inserted one is returned.
            insertedMethod = klass.addBefore(childElement, klass.getLastChild());
          }
        }
        childElement = childElement.getNextSibling();
      }
    }
    return insertedMethod;
  }

  public static Collection<Method> orderMethodsAsInOriginalFiles(Collection<Method> members) {
    // Copies the input, so the caller's collection is never reordered; the List cast below relies
    // on this ArrayList.
    members = new ArrayList<>(members);

    Collections.sort((List<? extends Method>)members, (o1, o2) -> {
        PsiElement element1 = o1.getOriginalElement();
        PsiElement element2 = o2.getOriginalElement();
        PsiFile file1 = element1.getContainingFile();
        PsiFile file2 = element2.getContainingFile();
        if (file1 == file2) {
          // Within one file, methods sort by offset. For example, offsets 120 and 40 give 80,
          // which puts the second method first.
          return element1.getTextOffset() - element2.getTextOffset();
        }
        // Across files, methods sort by file name; distinct files with equal names compare as 0.
        return file1.getName().compareTo(file2.getName());
    });

    return members;
  }
}
