/*
 * Walks PHP function calls, method references, class references and namespace references, resolves
 * each one, and flags those whose written name equals the declared name only when case is ignored.
 * Subclasses decide how problems are reported. The two processor getters are asked on each visit,
 * class references then pass their resolve result to visitClassReferenceInUseStatement, and
 * namespace references go to processNamespaceReference unless their text equals an import alias in
 * scope. Each override calls super first, so the base visitor's own handling still runs.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class  PhpCaseInsensitiveVisitor extends PhpElementVisitor {

  /**
   * Only a resolve to a Function counts, so an unresolved call, or one that resolves to something
   * else, is ignored. For example, a call written STRLEN that resolves to strlen is passed to the
   * processor with "strlen".
   */
  public void visitFunctionOrMethod(FunctionReference functionReference, PhpCaseInsensitiveProcessor processor) {
    PsiElement functionOrMethodResolved = functionReference.resolve();
    if (functionOrMethodResolved instanceof Function) {
      String name = functionReference.getName();
      if (name != null) {
        String resolvedElementName = ((Function) functionOrMethodResolved).getName();
        if (equalsCaseInsensitive(name, resolvedElementName)) {
          processor.process(functionReference, resolvedElementName);
        }
      }
    }
  }

  /**
   * Returns the resolve result whatever it is, so the caller can also check for a namespace
   * without resolving a second time.
   */
  private PsiElement visitClassReference(ClassReference classRef, PhpCaseInsensitiveProcessor processor) {
    PsiElement expression = classRef.resolve();
    if (expression instanceof PhpClass) {
      String name = classRef.getName();
      if (name != null) {
        String resolvedElementName = ((PhpClass) expression).getName();
        if (equalsCaseInsensitive(name, resolvedElementName)) {
          processor.process(classRef, resolvedElementName);
        }
      }
    }
    return expression;
  }


  @Override
  public void visitPhpFunctionCall(FunctionReference functionCall) {
    super.visitPhpFunctionCall(functionCall);
    // The processor is fetched on every call, so a subclass that creates it in the getter gets a
    // new one on each visit.
    visitFunctionOrMethod(functionCall, getFunctionMethodProcessor());

  }

  @Override
  public void visitPhpMethodReference(MethodReference methodReference) {
    super.visitPhpMethodReference(methodReference);
    visitFunctionOrMethod(methodReference, getFunctionMethodProcessor());
  }

  @Override
  public void visitPhpClassReference(ClassReference classReference) {
    super.visitPhpClassReference(classReference);
    PsiElement expression = visitClassReference(classReference, getClassReferenceProcessor());
    // This is called even when nothing resolved. In that case expression is null and is not a
    // namespace.
    visitClassReferenceInUseStatement(classReference, expression);
  }

  @Override
  public void visitPhpNamespaceReference(PhpNamespaceReference namespaceReference) {
    super.visitPhpNamespaceReference(namespaceReference);
    PsiElement namespace;
    PsiReference[] array = namespaceReference.getReferences();
    // Without any reference there is nothing to resolve.
    if (array.length == 0) return;
    //get last element of NamespaceReference - it contains full NamespaceReference name
    PsiReference ref = array[array.length - 1];
    namespace = ref.resolve();
    // The full written name, for example \foo\Bar, is compared with the namespace FQN after both
    // have been trimmed.
    String name = namespaceReference.getFullName();
    if (namespace instanceof PhpNamespace) {
      String resolvedElementName = ((PhpNamespace) namespace).getFQN();
      if (equalsCaseInsensitive(cutFirstAndLastDelimeter(name), cutFirstAndLastDelimeter(resolvedElementName))) {
        // Collects the alias names from every use list in the enclosing use scope, trimmed the
        // same way. With no scope the set stays empty, so a case mismatch is always reported.
        Set<String> usedNames = new HashSet<>();
        PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(namespaceReference);
        if (scopeForUseOperator != null) {
          List<PhpUseList> list = PhpCodeInsightUtil.collectImports(scopeForUseOperator);
          for (PhpUseList useList : list) {
            PhpUse[] useArray = useList.getDeclarations();
            for (PhpUse use : useArray) {
              String aliasText = use.getAliasName();
              if (aliasText != null) {
                aliasText = cutFirstAndLastDelimeter(aliasText);
                usedNames.add(aliasText);
              }
            }
          }
        }
        // Skipped only when the trimmed text equals a declared alias exactly. The check is
        // case-sensitive, so an alias that differs in case does not suppress the report.
        if (!usedNames.contains(cutFirstAndLastDelimeter(namespaceReference.getText()))) {
          processNamespaceReference(namespaceReference, name, resolvedElementName);
        }
        return;
      }

    }
  }

  /**
   * True only when the names differ yet match with case ignored. "Foo" against "foo" is true,
   * "foo" against "foo" is false, and a null resolved name gives false.
   */
  public boolean equalsCaseInsensitive(@NotNull String referenceName, String resolvedElementName) {
    return (!referenceName.equals(resolvedElementName) && referenceName.equalsIgnoreCase(resolvedElementName));
  }

  /**
   * Strips at most one backslash from each end; "\A\" becomes "A". The end check uses the string
   * left by the first cut, so a lone "\" becomes empty and the second cut is skipped.
   */
  public String cutFirstAndLastDelimeter(String namespaceReferenceName) {
    String answer = namespaceReferenceName;
    if (namespaceReferenceName.startsWith("\\")) answer = answer.substring(1);
    if (answer.endsWith("\\")) answer = answer.substring(0, answer.length() - 1);
    return answer;
  }

  public void replaceReferenceWithDelimeter(@NotNull Project project, PhpPsiElement reference, String namespaceReferenceName,
                                               String namespaceName) {
    // Keeps the delimiters that were written. Replacing \foo\ with the namespace Foo gives \Foo\,
    // and a backslash is not added when the name already has one at that end.
    String goodElementName = "";
    PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
    Document document = manager.getDocument(reference.getContainingFile());
    if (namespaceReferenceName.startsWith("\\") && !namespaceName.startsWith("\\")) goodElementName += "\\";
    goodElementName += namespaceName;
    if (namespaceReferenceName.endsWith("\\") && !namespaceName.endsWith("\\")) goodElementName += "\\";
    // If the file has no document, nothing is changed. Committing after the text edit brings the
    // PSI back in step with the document.
    if (document != null) {
      document.replaceString(reference.getTextRange().getStartOffset(), reference.getTextRange().getEndOffset(), goodElementName);
      manager.commitDocument(document);
    }
  }

  /**
   * Asked on each function or method visit for the object that reports a case mismatch.
   */
  protected abstract PhpCaseInsensitiveProcessor getFunctionMethodProcessor();

  protected abstract PhpCaseInsensitiveProcessor getClassReferenceProcessor();

  /**
   * Receives every visited class reference together with what it resolved to, which may be null or
   * may not be a class.
   */
  protected abstract void visitClassReferenceInUseStatement(ClassReference classRef, PsiElement expression);

  /**
   * Called only after the case mismatch check has passed and no import alias matched.
   * referenceName is the full written name, untrimmed.
   */
  public abstract void processNamespaceReference(PhpNamespaceReference namespaceReference,
                                                 String referenceName,
                                                 String resolvedElementName);
}
