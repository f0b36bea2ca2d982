/*
 * Flags PHP references whose name matches the resolved declaration only when case is ignored. This
 * covers function and method calls, class references, and namespace references. Each reference is
 * resolved, and its written name is compared with the target's declared name. A warning is
 * registered only when the two differ in case alone. Namespace names are compared after
 * `normalizeLeading` wraps them in backslashes, so `Foo\Bar` and `\foo\bar\` line up. A namespace
 * reference that matches a `use` alias in its scope is not reported.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFix;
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
  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    PhpElementVisitor m = new PhpElementVisitor() {
      // Function calls and method references both go through `visit`, because both are
      // FunctionReference elements.
      public void visitPhpFunctionCall(final FunctionReference reference) {
          visit(reference);
      }

      public void visit(FunctionReference reference) {
        PsiElement resolveElement = reference.resolve();
        if (resolveElement instanceof Function) {
          String referenceName = reference.getName();
          if (referenceName != null) {
            String resolvedElementName = ((Function)resolveElement).getName();
            if (equalsCaseInsensitive(referenceName, resolvedElementName)) {
              PsiElement elementToRegister;
              ASTNode nameNode = reference.getNameNode();
              // The warning is placed on just the name token when one exists, otherwise on the
              // whole reference. No quick fix is offered.
              if (nameNode != null) {
                elementToRegister = nameNode.getPsi();
              } else {
                elementToRegister = reference;
              }
              holder.registerProblem(elementToRegister,
                                     PhpBundle.message("inspection.codeSmell.function.call.is.not.casesensitive"),
                                     new LocalQuickFix[0]);
            }
          }
        }
      }

      public void visitPhpMethodReference(final MethodReference reference) {
        visit(reference);
      }

      public void visitPhpClassReference(final ClassReference classReference) {
        PsiElement resolveElement = classReference.resolve();
        if (resolveElement instanceof PhpClass) {
          String referenceName = classReference.getName();
          if (referenceName != null) {
            String resolvedElementName = ((PhpClass)resolveElement).getName();
            if (equalsCaseInsensitive(referenceName, resolvedElementName)) {
              holder.registerProblem(classReference,
                               PhpBundle.message("inspection.codeSmell.class.call.is.not.casesensitive"));
            }
          }
        }

        // A class reference can also resolve to a namespace. In that case its full text is
        // compared with the namespace's fully qualified name, after both are normalized.
        if (resolveElement instanceof PhpNamespace) {
          String referenceName = classReference.getText();
          if (referenceName != null) {
            String resolvedElementName = ((PhpNamespace)resolveElement).getFQN();
            if (equalsCaseInsensitive(normalizeLeading(referenceName), normalizeLeading(resolvedElementName))) {
              holder.registerProblem(classReference,
                               PhpBundle.message("inspection.codeSmell.namespace.reference.is.not.casesensitive"));
            }
          }
        }
      }


      public void visitPhpNamespaceReference(PhpNamespaceReference reference) {
        final PsiReference[] namespaceReferences = reference.getReferences();
          if(namespaceReferences.length == 0) return;

        // Only the last reference in the chain is resolved, which is the one for the innermost
        // namespace segment.
        final PsiElement resolvedElement = namespaceReferences[namespaceReferences.length - 1].resolve();
        final String referenceName = reference.getFullName();
        if (resolvedElement instanceof PhpNamespace) {
          String resolvedElementName = ((PhpNamespace)resolvedElement).getFQN();
          // A backslash is appended to the FQN before normalizing, since `normalizeLeading` adds
          // none when one is already there. For example, full name `foo\` against FQN `\Foo`
          // becomes `\foo\` against `\Foo\`, which is reported.
          if (equalsCaseInsensitive(normalizeLeading(referenceName), normalizeLeading(resolvedElementName + '\\'))) {
            // Collects every `use` alias in the enclosing scope, so a reference written as an
            // alias is not mistaken for a miscased namespace.
            final Set<String> usedNames = new HashSet<String>();
            final PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(reference);
            if (scopeForUseOperator != null) {
              for (PhpUseList useList : PhpCodeInsightUtil.collectImports(scopeForUseOperator)) {
                for (PhpUse use : useList.getDeclarations()) {
                  final String aliasName = use.getAliasName();
                  if (aliasName != null) {
                    usedNames.add(normalizeLeading(aliasName));
                  }
                }
              }
            }

            // The alias lookup is case-sensitive. A reference whose text exactly matches a
            // declared alias, after normalizing, is skipped.
            if (!usedNames.contains(normalizeLeading(reference.getText()))) {
              holder.registerProblem(reference,
                                     PhpBundle.message("inspection.codeSmell.namespace.reference.is.not.casesensitive"));
            }
          }
        }
      }

    };
    return m;
  }

  /**
   * True only when the names differ exactly but match ignoring case. `foo` against `Foo` gives
   * true, and `foo` against `foo` gives false. A null resolved name also gives false.
   */
  private static boolean equalsCaseInsensitive(@NotNull String referenceName, String resolvedElementName) {
    return !referenceName.equals(resolvedElementName) && referenceName.equalsIgnoreCase(resolvedElementName);
  }

  /**
   * Makes sure the text starts and ends with a backslash without doubling either one. `Foo\Bar`
   * becomes `\Foo\Bar\`, and `\Foo\` is returned unchanged. Both checks test the original text,
   * not the partly built answer.
   */
  private static String normalizeLeading(String text) {
    String answer = text;
    if(!text.startsWith("\\")) {
      answer = "\\" + answer;
    }

    if(!text.endsWith("\\")) {
      answer = answer + "\\";
    }

    return answer;
  }
}
