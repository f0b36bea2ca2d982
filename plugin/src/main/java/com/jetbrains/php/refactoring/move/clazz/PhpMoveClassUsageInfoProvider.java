/*
 * Builds the usage-info objects for moving a PHP class: one describing how the declaration's
 * holder is relocated, and one per reference describing how that reference must be rewritten. Both
 * factories choose a variant from the settings (whether the scope holds several classes, whether
 * extraction is enabled) and from whether the scope holder is a namespace. References are
 * classified by comparing the namespace of their own use-operator scope with the namespace of the
 * moved scope holder. PHPDoc references are also marked by isMoved according to whether they
 * travel with the moved code.
 */
package com.jetbrains.php.refactoring.move.clazz;

import com.jetbrains.php.refactoring.move.PhpMoveClassSettings;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocRefImpl;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveClassUsageInfoProvider {

  @NotNull
  public static PhpMoveClassUsageInfo createDeclarationUsageInfo(@Nullable PhpPsiElement scopeHolder,
                                                                 @NotNull PhpMoveClassSettings settings) {
    PhpClass clazz = settings.getClassForRefactoring();
    // With several classes in the scope, only the chosen class is taken out; extracting it into a
    // new file needs both a base directory and a file path, which the assert requires.
    if (settings.isScopeContainsMultipleClasses()) {
      if (settings.isExtractClassOptionEnabled()) {
        final PsiDirectory baseDirectory = settings.getBaseDirectory();
        final String filePath = settings.getFilePath();
        assert baseDirectory != null && filePath != null;
        return new PhpMoveClassDeclarationInfo.NewFileScopeHolderUsage(clazz, baseDirectory, filePath);
      }
      // Without extraction, the class is split out of a shared namespace block, or out of a file
      // when the holder is not a namespace (including null).
      if (scopeHolder instanceof PhpNamespace) {
        return new PhpMoveClassMultiDeclarationInfo.MultiNamespaceScopeHolderUsage(clazz, (PhpNamespace)scopeHolder);
      }
      return new PhpMoveClassMultiDeclarationInfo.MultiFileScopeHolderUsage(clazz, scopeHolder);
    }
    else if (scopeHolder instanceof PhpNamespace) {
      return new PhpMoveClassDeclarationInfo.NamespaceScopeHolderUsage((PhpNamespace)scopeHolder, settings.getFilePath(),
                                                                       settings.getBaseDirectory());
    }
    else {
      return new PhpMoveClassDeclarationInfo.FileScopeHolderUsage(clazz.getContainingFile(), settings.getFilePath(),
                                                                  settings.getBaseDirectory());
    }
  }

  @Nullable
  public static PhpMoveClassUsageInfo createReferenceUsageInfo(@Nullable PhpPsiElement scopeHolder,
                                                               @NotNull PhpMoveClassSettings settings,
                                                               @NotNull PsiReference reference) {


    // Computed once, because every ClassReference below compares its own scope's namespace against
    // this value.
    String scopeNamespaceName = getScopeNamespaceName(scopeHolder);
    if (reference instanceof ClassReference) {
      // Inside the moved class itself, self or its own name keeps resolving after the move, so no
      // usage info is produced.
      PhpClass parentClass = (PhpClass)PhpPsiUtil.getParentByCondition(reference.getElement(), PhpClass.INSTANCEOF);
      if (parentClass != null) {
        PhpClass clazz = settings.getClassForRefactoring();
        if (parentClass == clazz) {
          if (PhpLangUtil.isSelfReference((ClassReference)reference) 
              || PhpLangUtil.equalsClassNames(((ClassReference)reference).getNameCS(), clazz.getNameCS())) {
            return null;
          }
        }
        else if (PhpLangUtil.isParentReference((ClassReference)reference)
                 && PhpClassHierarchyUtils.isSuperClass(clazz, parentClass, true)) {
          return null;
        }
      }
      PhpPsiElement referenceScope = PhpCodeInsightUtil.findScopeForUseOperator(reference.getElement());
      // A reference sharing the moved scope holder moves with it and is left alone, unless the
      // scope holds several classes; otherwise a matching namespace name gives an internal usage
      // and any other gives an external one.
      if (referenceScope != scopeHolder || settings.isScopeContainsMultipleClasses()) {
        String referenceScopeNamespaceName = getScopeNamespaceName(referenceScope);
        if (PhpLangUtil.equalsNamespaceNames(referenceScopeNamespaceName, scopeNamespaceName)) {
          return new PhpMoveClassUsageInfo.InternalNamespaceUsage(reference);
        }
        return new PhpMoveClassUsageInfo.ExternalNamespaceUsage(reference);
      }
    }
    else if (reference instanceof PhpCallbackReferenceBase) {
      return new PhpMoveClassUsageInfo.CallbackClassUsage(reference.getElement());
    }
    else if (reference instanceof PhpDocType || reference instanceof PhpDocRefImpl.PhpDocElementReference) {
      // PHPDoc references always get a usage info, flagged with whether they move along with the
      // code.
      final boolean moved = isMoved(scopeHolder, settings, reference.getElement());
      return new PhpMoveClassUsageInfo.PhpDocClassReferenceUsage(reference, moved);
    }
    // Reached for other reference kinds and for class references skipped above.
    return null;
  }

  /**
   * Decides whether element is part of the code that moves, using the same single/multiple-class
   * split as the declaration factory.
   */
  private static boolean isMoved(@Nullable PhpPsiElement scopeHolder, @NotNull PhpMoveClassSettings settings, @NotNull PsiElement element) {
    if (settings.isScopeContainsMultipleClasses()) {
      PhpClass targetClass = settings.getClassForRefactoring(); // TODO: support multiple classes
      final PhpClass parentClass = PhpPsiUtil.getParentByCondition(element, PhpClass.INSTANCEOF);
      // In the multi-class case, an element moves if it is inside the target class or inside the
      // target's own doc comment, which sits outside the class body.
      if (parentClass == targetClass) {
        return true;
      }
      final PhpDocComment comment = PhpPsiUtil.getParentByCondition(element, PhpDocComment.INSTANCEOF);
      return comment == targetClass.getDocComment();
    }
    else {
      PhpPsiElement movedScopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(element);
      return movedScopeHolder == scopeHolder;
    }
  }

  /**
   * Yields the namespace name without a trailing backslash, so "A\B\" and "A\B" compare equal.
   * Non-namespace or null holders and empty names all give "", so file-level scopes match one
   * another.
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
