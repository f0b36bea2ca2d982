/*
 * Reports PHP references whose written name matches the declaration only when case is ignored, and
 * attaches a quick fix to each report. The returned visitor does the resolving and comparing, and
 * this anonymous subclass only decides how each kind is reported. Functions and methods go through
 * PhpCaseInsensitiveFunctionProcessor. Class and namespace references are registered here
 * directly, each with a fix that receives the declared name. Every reporter captures the holder
 * passed in.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;

import org.jetbrains.annotations.NotNull;

/**
 * Looks for function, method, class and namespace references whose case differs from the declaration
 */

public class PhpMethodOrClassCallIsNotCaseSensitiveInspection extends PhpInspection {

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(
    @NotNull
    final ProblemsHolder holder,
    final boolean isOnTheFly
  ) {
    return new PhpCaseInsensitiveVisitor() {

      @NotNull
      @Override
      public PhpCaseInsensitiveFunctionProcessor getFunctionMethodProcessor() {
        return new PhpCaseInsensitiveFunctionProcessor(holder);
      }

      @NotNull
      @Override
      public PhpCaseInsensitiveProcessor getClassReferenceProcessor() {
        // Unlike the function processor, this marks the whole class reference rather than only its
        // name node, and the quick fix gets both the declared name and the reference to rewrite.
        return (reference, resolvedElementName) -> holder.registerProblem(reference, PhpBundle.message(
          "inspection.codeSmell.class.call.is.not.casesensitive"),
                                                                          new PhpClassReferenceCaseInsensitiveQuickFix(resolvedElementName, reference));
      }

      @Override
      public void processNamespaceReference(PhpNamespaceReference namespaceReference,
                                            String referenceName,
                                            String resolvedElementName) {
        // The declared FQN is passed twice, once as the replacement and once as the resolved name,
        // alongside the name as written.
        holder.registerProblem(namespaceReference, PhpBundle.message("inspection.codeSmell.namespace.reference.is.not.casesensitive"),
                               new PhpMethodOrClassCallNamespaceReferenceIsNotCaseSensitiveQuickFix(resolvedElementName,
                                                                                                    namespaceReference,
                                                                                                    referenceName,
                                                                                                    resolvedElementName));
      }

      @Override
      public void visitClassReferenceInUseStatement(ClassReference classRef, PsiElement expression) {
        // Reached for every class reference with the result of its resolve. Only a resolve to a
        // namespace is handled here, because a resolve to a class was already checked by the class
        // reference processor.
        if (expression instanceof PhpNamespace) {
          // The full written text is used, so a qualified name is compared against the whole FQN.
          String name = classRef.getText();
          if (name != null) {
            String resolvedElementName = ((PhpNamespace)expression).getFQN();
            // Trimming both sides lets \A\B match A\B. A report follows only when the two then
            // differ in case alone, for example a\b against A\B.
            if (equalsCaseInsensitive(cutFirstAndLastDelimeter(name), cutFirstAndLastDelimeter(resolvedElementName))) {
              holder.registerProblem(classRef, PhpBundle.message("inspection.codeSmell.namespace.reference.is.not.casesensitive"),
                                     new PhpMethodOrClassCallNamespaceReferenceIsNotCaseSensitiveQuickFix(resolvedElementName,
                                                                                                          classRef,
                                                                                                          name,
                                                                                                          resolvedElementName));
            }
          }
        }
      }
    };
  }
}
