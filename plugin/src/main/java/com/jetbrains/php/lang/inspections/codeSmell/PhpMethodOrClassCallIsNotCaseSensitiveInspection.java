/*
 * Flags PHP references whose spelling matches the declaration they resolve to only when letter
 * case is ignored. Function calls and method references share one check on the short name. Class
 * references are compared with the class name or, when they resolve to a namespace, with its
 * qualified name. Namespace prefixes are checked against their resolved namespace unless they are
 * spelled as an imported alias. Every namespace comparison first passes both sides through
 * normalizeLeading, and equalsCaseInsensitive decides each match.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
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

public class PhpMethodOrClassCallIsNotCaseSensitiveInspection extends PhpInspection {

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        visit(reference);
      }

      // Only named references that resolve to a Function are checked. The problem is placed on the
      // name token when there is one, otherwise on the whole reference.
      public void visit(FunctionReference reference) {
        PsiElement resolvedElement = reference.resolve();
        if (resolvedElement instanceof Function) {
          String referenceName = reference.getName();
          if (referenceName != null) {
            String resolvedElementName = ((Function) resolvedElement).getName();
            if (equalsCaseInsensitive(referenceName, resolvedElementName)) {
              ASTNode nameNode = reference.getNameNode();
              PsiElement elementToRegister;
              if (nameNode != null) {
                elementToRegister = nameNode.getPsi();
              } else {
                elementToRegister = reference;
              }
              holder.registerProblem(
                  elementToRegister,
                  PhpBundle.message("inspection.codeSmell.function.call.is.not.casesensitive")
              );
            }
          }
        }
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        // Method references go through the same check as function calls, comparing the called name
        // with the resolved method's name.
        visit(reference);
      }

      @Override
      public void visitPhpClassReference(ClassReference classReference) {
        // A class reference may resolve to a class, compared by short name, or to a namespace,
        // compared by its full written text against the qualified name.
        PsiElement resolvedElement = classReference.resolve();
        if (resolvedElement instanceof PhpClass) {
          String referenceName = classReference.getName();
          if (referenceName != null) {
            String resolvedElementName = ((PhpClass) resolvedElement).getName();
            if (equalsCaseInsensitive(referenceName, resolvedElementName)) {
              holder.registerProblem(
                  classReference,
                  PhpBundle.message("inspection.codeSmell.class.call.is.not.casesensitive")
              );
            }
          }
        }
        if (resolvedElement instanceof PhpNamespace) {
          String referenceName = classReference.getText();
          if (referenceName != null) {
            String resolvedElementName = ((PhpNamespace) resolvedElement).getFQN();
            // Both sides are wrapped in backslashes first. "foo\Bar" becomes "\foo\Bar\" and
            // "\Foo\Bar" becomes "\Foo\Bar\"; they differ only in case, so the reference is
            // reported.
            if (equalsCaseInsensitive(normalizeLeading(referenceName), normalizeLeading(resolvedElementName))) {
              holder.registerProblem(
                  classReference,
                  PhpBundle.message("inspection.codeSmell.namespace.reference.is.not.casesensitive")
              );
            }
          }
        }
      }

      @Override
      public void visitPhpNamespaceReference(final PhpNamespaceReference reference) {
        PsiReference[] references = reference.getReferences();
        if (references.length == 0) {
          return;
        }
        // Only the last reference is resolved, and it decides which namespace the whole written
        // path is compared with.
        PsiElement psiElement = references[references.length - 1].resolve();
        String referenceName = reference.getFullName();
        if (psiElement instanceof PhpNamespace) {
          String resolvedName = ((PhpNamespace) psiElement).getFQN();
          if (equalsCaseInsensitive(normalizeLeading(referenceName), normalizeLeading(resolvedName + "\\"))) {
            // Alias names from the use imports of the enclosing scope are gathered. A reference
            // written as an alias, for example "foo" normalized to "\foo\", is then exempt even
            // though its case differs from the namespace.
            final Set<String> usedNames = new HashSet<String>();
            PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(reference);
            if (scopeForUseOperator != null) {
              final List<PhpUseList> list = PhpCodeInsightUtil.collectImports(scopeForUseOperator);
              for (PhpUseList useList: list) {
                PhpUse[] declarations = useList.getDeclarations();
                if (declarations != null) {
                  for (PhpUse declaration : declarations) {
                    String aliasName = declaration.getAliasName();
                    if (aliasName != null) {
                      usedNames.add(normalizeLeading(aliasName));
                    }
                  }
                }
              }
            }
            // Set membership is case sensitive, so the reference text must match an alias exactly
            // to be exempt.
            if (!usedNames.contains(normalizeLeading(reference.getText()))) {
              holder.registerProblem(
                  reference,
                  PhpBundle.message("inspection.codeSmell.namespace.reference.is.not.casesensitive")
              );
            }
          }
        }
      }
    };

    return visitor;
  }

  /**
   * True only for names that differ but match when case is ignored. "strlen" against "StrLen" is
   * true; identical names, different words, or a null resolved name give false.
   */
  private static boolean equalsCaseInsensitive(@NotNull String referenceName, String resolvedElementName) {
    return !referenceName.equals(resolvedElementName) && referenceName.equalsIgnoreCase(resolvedElementName);
  }

  /**
   * Adds a backslash at the start and at the end only where the input lacks one. "Foo\Bar" becomes
   * "\Foo\Bar\", and "\Foo\" stays unchanged.
   */
  private static String normalizeLeading(String s) {
    String answer = s;
    if (!s.startsWith("\\")) {
      answer = "\\" + answer;
    }
    if (!s.endsWith("\\")) {
      answer += "\\";
    }
    return answer;
  }
}
