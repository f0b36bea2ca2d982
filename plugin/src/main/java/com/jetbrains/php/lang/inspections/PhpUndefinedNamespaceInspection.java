/*
 * Reports namespace references that resolve nowhere, marking the last reference segment as an
 * error. A reference is accepted early in three cases: its parent is a namespace declaration, its
 * parent resolves as a PHP reference, or it sits in a use declaration or use braces and the index
 * lists child namespaces under its full name. Otherwise the last of its PsiReferences decides, and
 * only a poly-variant one with no results and a null resolve() is reported.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public class PhpUndefinedNamespaceInspection extends PhpInspection {

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpNamespaceReference(PhpNamespaceReference reference) {
        PsiElement classReference = reference.getParent();

        // The name in a namespace declaration is never checked.
        if(classReference instanceof PhpNamespace) {
          return;
        }
        /*
          A reference that is part of a use declaration is accepted
          when the index knows child namespaces under its full name.
         */
        PsiElement parentUse = classReference.getParent();
        PhpUse phpUse = null;

        if (parentUse instanceof PhpUse) {
          phpUse = (PhpUse)parentUse;
        }

        if ((phpUse!= null) || PhpPsiUtil.isOfType(classReference, PhpElementTypes.USE_BRACES)) {
          String fqn = reference.getFullName();
          // The index lookup needs the fully qualified form, so for example Foo\Bar becomes
          // \Foo\Bar.
          if (!fqn.startsWith("\\")) {
            fqn = "\\" + fqn;
          }
          // if such namespace exists, then no problems found.
          Collection<String> childNamespaces = PhpIndex.getInstance(reference.getProject()).getChildNamespacesByParentName(fqn);
          // A single known child namespace is enough to accept the use clause, even if the name
          // itself resolves to nothing.
          if (childNamespaces.size() > 0) {
            return;
          }
        }

        // When the enclosing class, function or constant reference resolves, its namespace part is
        // taken as valid.
        if (classReference instanceof PhpReference) {
          PhpReference ref = (PhpReference) classReference;
          ResolveResult[] resolveResults = ref.multiResolve(false);
          if (resolveResults.length > 0) {
            return;
          }
        }

        PsiReference[] referencesArray = reference.getReferences();
        // Only the last reference is checked; an element with no references is never reported.
        PsiReference lastPsiReference = referencesArray.length > 0 ? referencesArray[referencesArray.length - 1] : null;
        if (lastPsiReference != null && lastPsiReference instanceof PsiPolyVariantReference) {
          PsiPolyVariantReference ref = (PsiPolyVariantReference) lastPsiReference;
          ResolveResult[] resolveResults = ref.multiResolve(false);
          // Both checks must fail, with no poly-variant results and a null single resolve, before
          // the error is raised.
          if (resolveResults.length == 0 && ref.resolve() == null) {
            holder.registerProblem(lastPsiReference, "Undefined namespace #ref", ProblemHighlightType.ERROR);
          }
        }
      }
    };
  }
}
