/*
 * Ranks completion items in PHP files by how close their declaration lies to the caret. The
 * opening tag and "this" get the top weight of 10, and names starting with "__" get -1. Use
 * statements and elements inside the enclosing function or method get 3, and elements inside the
 * enclosing class or a doc comment get 2. Elements from the current file get 1 and all others 0.
 * Non-PHP files and items whose object is not a PHP element return null.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionLocation;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionWeigher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpScopeWeigher extends CompletionWeigher {

  public static final int MAX_WEIGHT = 10;

  @Nullable
  @Override
  public Comparable weigh(@NotNull LookupElement element, @NotNull CompletionLocation loc) {
    CompletionParameters param = loc.getCompletionParameters();

    final PsiFile file = param.getOriginalFile();
    if (!(file instanceof PhpFile)) {
      return null;
    }

    if (element == PhpCompletionContributor.PHP_OPENING_TAG) {
      return MAX_WEIGHT;
    }

    String lookupString = element.getLookupString();
    // Checked before the element kind, so "__"-prefixed names rank below even unrelated elements
    // at 0.
    if (lookupString.startsWith("__")) {
      return -1;
    }

    Object o = element.getObject();
    if (o instanceof PhpNamedElement) {
      PhpNamedElement item = (PhpNamedElement) o;
      if (item instanceof PhpUse) {
        return MAX_WEIGHT - 7;
      }
      if ("this".equalsIgnoreCase(item.getName())) {
        return MAX_WEIGHT;
      }

      // Elements declared closer to the caret position weigh more
      PsiElement position = param.getPosition();
      // An item counts as local when its enclosing function contains the caret position; the caret
      // element itself also qualifies.
      if (PsiTreeUtil.isAncestor(item.getParentOfType(Function.class), position, false)) return MAX_WEIGHT - 7;
      if (PsiTreeUtil.isAncestor(item.getParentOfType(Method.class), position, false)) return MAX_WEIGHT - 7;
      if (PsiTreeUtil.isAncestor(item.getParentOfType(PhpClass.class), position, false)) return MAX_WEIGHT - 8;
      if (item.getParentOfType(PhpDocComment.class) != null) return MAX_WEIGHT - 8;
      // getOriginalFile maps the file back to the edited original, so that items from the current
      // file compare equal to it.
      if (item.getContainingFile().getOriginalFile() == file) {
        return MAX_WEIGHT - 9;
      }

      return 0;
    }
    return null;
  }

}
