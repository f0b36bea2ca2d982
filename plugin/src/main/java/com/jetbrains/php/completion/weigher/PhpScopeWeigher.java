/*
 * Gives a completion candidate a scope-based proximity weight. Use statements and elements inside
 * the function enclosing the position score 3, elements inside the enclosing class or within a doc
 * comment score 2, and everything else scores 0. The enclosing function and class are looked up
 * once per ProximityLocation through lazy keys and shared by all candidates weighed at that
 * location. The checks run in this order, so the first match decides the weight.
 */
package com.jetbrains.php.completion.weigher;

import com.intellij.openapi.util.NullableLazyKey;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.ProximityLocation;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.proximity.ProximityWeigher;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpUse;

import org.jetbrains.annotations.NotNull;

public class PhpScopeWeigher extends ProximityWeigher {
  /**
   * Either key can hold null when the position has no enclosing function or class.
   */
  private static final NullableLazyKey<Function, ProximityLocation> PLACE_PHP_FUNCTION = NullableLazyKey.create("placePhpFunction",
                                                                                                                 location -> PhpPsiUtil.getParentByCondition(
                                                                                                                         location.getPosition(),
                                                                                                                         Function.INSTANCEOF));
  private static final NullableLazyKey<PhpClass, ProximityLocation> PLACE_PHP_CLASS = NullableLazyKey.create("placePhpClass",
                                                                                                             location -> PhpPsiUtil.getParentByCondition(
                                                                                                                     location.getPosition(),
                                                                                                                     PhpClass.INSTANCEOF));


  @Override
  public Integer weigh(@NotNull PsiElement element, @NotNull ProximityLocation location) {
    final PsiElement psiElement = location.getPosition();
    if (psiElement == null) {
      return null;
    }

    if (element instanceof PhpUse) {
      return 3;
    }

    Function fun = PLACE_PHP_FUNCTION.getValue(location);
    // With strict set to false the function itself counts as being inside, so the enclosing
    // function also scores 3.
    if (PsiTreeUtil.isAncestor(fun, element, false)) {
      return 3;
    }

    PhpClass cls = PLACE_PHP_CLASS.getValue(location);
    if (PsiTreeUtil.isAncestor(cls, element, false)) {
      return 2;
    }

    // An element anywhere within a PHPDoc comment scores the same as a member of the enclosing
    // class.
    if (null != PhpPsiUtil.getParentByCondition(element, PhpDocComment.INSTANCEOF)) {
      return 2;
    }


    return 0;
  }
}
