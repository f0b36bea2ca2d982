/*
 * Decides what a PHP class move refactoring must rewrite. One factory builds the usage info for
 * the moved class's own declaration. The other sorts each reference into a same-namespace,
 * other-namespace, callback or PHPDoc usage, or drops it by returning null. Both read the same
 * settings, above all whether the scope holds several classes, and compare scopes through
 * getScopeNamespaceName.
 */
package com.jetbrains.php.refactoring.move.clazz;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpReferenceContributor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveClassUsageInfoProvider {

  /**
   * Picks the declaration usage from two facts: whether the scope holds more than the moved class,
   * and whether the scope holder is a namespace. Extracting from a multi-class scope needs both a
   * base directory and a file path, which the assert enforces; the single-class branches pass them
   * on even when null.
   */
  @NotNull
  public static PhpMoveClassUsageInfo createDeclarationUsageInfo(@Nullable PhpPsiElement scopeHolder, @NotNull PhpMoveClassSettings settings) {
    PhpClass clazz = settings.getClassForRefactoring();
    if (settings.isScopeContainsMultipleClasses()) {
      if (settings.isExtractClassOptionEnabled()) {
        PsiDirectory baseDirectory = settings.getBaseDirectory();
        String filePath = settings.getFilePath();
        assert baseDirectory != null && filePath != null;
        return new PhpMoveClassDeclarationInfo.NewFileScopeHolderUsage(clazz, baseDirectory, filePath);
      }
      else if (scopeHolder instanceof PhpNamespace) {
        return new PhpMoveClassMultiDeclarationInfo.MultiNamespaceScopeHolderUsage(clazz, (PhpNamespace)scopeHolder);
      }
      return new PhpMoveClassMultiDeclarationInfo.MultiFileScopeHolderUsage(clazz, scopeHolder);
    }
    else if (scopeHolder instanceof PhpNamespace) {
      return new PhpMoveClassDeclarationInfo.NamespaceScopeHolderUsage((PhpNamespace)scopeHolder, settings.getFilePath(), settings.getBaseDirectory());
    }
    return new PhpMoveClassDeclarationInfo.FileScopeHolderUsage(clazz.getContainingFile(), settings.getFilePath(), settings.getBaseDirectory());
  }

  /**
   * Returns null for references that need no rewrite. Only class references, callback references
   * and PHPDoc types can produce usage info.
   */
  @Nullable
  public static PhpMoveClassUsageInfo createReferenceUsageInfo(@Nullable PhpPsiElement scopeHolder,
                                                               @NotNull PhpMoveClassSettings settings,
                                                               @NotNull PsiReference reference) {
    final String namespaceName;
    namespaceName = getScopeNamespaceName(scopeHolder);

    if (reference instanceof ClassReference) {
      PhpClass parentClass = PhpPsiUtil.getParentByCondition(reference.getElement(), PhpClass.INSTANCEOF);
      if (parentClass != null) {
        PhpClass clazz = settings.getClassForRefactoring();
        // Inside the moved class, a self reference or its own name stays valid because it moves
        // with the class.
        if (parentClass == clazz) {
          if (PhpLangUtil.isSelfReference((ClassReference)reference) ||
              PhpLangUtil.equalsClassNames(((ClassReference)reference).getNameCS(), clazz.getNameCS())) {
            return null;
          }
        }
        else if(PhpLangUtil.isParentReference((ClassReference)reference)) {
          if (PhpClassHierarchyUtils.isSuperClass(clazz, parentClass, true)) {
            return null;
          }
        }
      }

      PhpPsiElement referenceScope = PhpCodeInsightUtil.findScopeForUseOperator(reference.getElement());
      // With a single class, the whole scope holder moves, so a reference in that same scope moves
      // too and falls through to null. With several classes, the scope stays behind, so every
      // reference is classified.
      if (referenceScope != scopeHolder || settings.isScopeContainsMultipleClasses()) {
        String referenceScopeNamespaceName = getScopeNamespaceName(referenceScope);
        // Both names come from getScopeNamespaceName, so a file-level reference and an unnamed
        // namespace both give "" and count as the same namespace.
        if (PhpLangUtil.equalsNamespaceNames(referenceScopeNamespaceName, namespaceName)) {
          return new PhpMoveClassUsageInfo.InternalNamespaceUsage(reference);
        }
        else {
          return new PhpMoveClassUsageInfo.ExternalNamespaceUsage(reference);
        }
      }
    }
    else if (reference instanceof PhpReferenceContributor.PhpCallbackReference) {
      return new PhpMoveClassUsageInfo.CallbackClassUsage(reference.getElement());
    }
    else if (reference instanceof PhpDocType) {
      boolean moved = isMoved(scopeHolder, settings, (PhpDocType)reference);
      return new PhpMoveClassUsageInfo.PhpDocClassReferenceUsage(reference, moved);
    }
    return null;
  }

  /**
   * Tells whether a PHPDoc type travels with the moved code. With several classes, it does when it
   * sits inside the moved class or in its doc comment. Otherwise, it does when its use scope is
   * the moved scope holder.
   */
  private static boolean isMoved(@Nullable PhpPsiElement scopeHolder, @NotNull PhpMoveClassSettings settings, @NotNull PhpDocType reference) {
    if (settings.isScopeContainsMultipleClasses()) {
      PhpClass targetClass = settings.getClassForRefactoring();
      PhpClass parentClass = PhpPsiUtil.getParentByCondition(reference, PhpClass.INSTANCEOF);
      if (parentClass == targetClass) {
        return true;
      }
      PhpDocComment comment = PhpPsiUtil.getParentByCondition(reference, PhpDocComment.INSTANCEOF);
      return comment == targetClass.getDocComment();
    }
    else {
      PhpPsiElement movedScopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(reference.getElement());
      return movedScopeHolder == scopeHolder;
    }
  }

  /**
   * Strips a trailing backslash from the name, so "Foo\Bar\" becomes "Foo\Bar" and equals
   * "Foo\Bar". Files and unnamed namespaces give "".
   */
  @NotNull
  protected static String getScopeNamespaceName(@Nullable PhpPsiElement scopeHolder) {
    if (scopeHolder instanceof PhpNamespace) {
      String name = scopeHolder.getName();
      if (StringUtil.isNotEmpty(name)) {
        return StringUtil.trimEnd(name, "\\");
      }
    }
    return "";
  }
}
