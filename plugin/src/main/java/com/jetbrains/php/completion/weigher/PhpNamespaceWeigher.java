/*
 * Scores a completion candidate by how close its namespace is to the namespace of the completion
 * position, for use in proximity sorting. The position's namespace is worked out once per
 * ProximityLocation through a lazy key and reused for every candidate weighed at that location. A
 * candidate in the same namespace scores ten times its namespace length. Any other named element
 * scores the length derived from the case-insensitive common prefix of both namespaces, and all
 * other elements score 0.
 */
package com.jetbrains.php.completion.weigher;

import com.intellij.openapi.util.NotNullLazyKey;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.ProximityLocation;
import com.intellij.psi.util.proximity.ProximityWeigher;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import org.jetbrains.annotations.NotNull;

public class PhpNamespaceWeigher extends ProximityWeigher {
  /**
   * Cached on the location: a function scope yields the function's namespace name, a namespace
   * block yields its FQN with a trailing backslash added, and any other scope falls back to the
   * global namespace, a single backslash.
   */
  private static final NotNullLazyKey<String, ProximityLocation> PLACE_PHP_NAMESPACE_NAME = NotNullLazyKey.create("placePhpNamespaceName",
                                                                                                                  location -> {
                                                                                                                    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(location.getPosition());
                                                                                                                    if (scopeHolder instanceof Function) {
                                                                                                                      return ((Function)scopeHolder).getNamespaceName();
                                                                                                                    }
                                                                                                                    else if (scopeHolder instanceof PhpNamespace) {
                                                                                                                      return PhpLangUtil.concat(((PhpNamespace)scopeHolder).getFQN(), "\\");
                                                                                                                    }
                                                                                                                    return "\\";
                                                                                                                  });

  @Override
  public Integer weigh(@NotNull PsiElement element, @NotNull ProximityLocation location) {
    final PsiElement position = location.getPosition();
    if (position == null) {
      // Without a position there is nothing to compare against, so the element gets no weight at
      // all.
      return null;
    }

    if (element instanceof PhpNamedElement) {
      final String elementNamespace = ((PhpNamedElement)element).getNamespaceName();
      final String positionNamespace = PLACE_PHP_NAMESPACE_NAME.getValue(location);

      if (PhpLangUtil.equalsNamespaceNames(elementNamespace, positionNamespace)) {
        return elementNamespace.length() * 10; // 1 level up is a worse proximity than any common prefix
      }

      // Both sides are lowercased because PHP namespace names are case-insensitive; the prefix is
      // found character by character, so it can end partway through a segment before
      // getParentNamespaceFQN is applied to it.
      final String commonPrefix = StringUtil.commonPrefix(StringUtil.toLowerCase(elementNamespace), StringUtil.toLowerCase(positionNamespace));
      final String commonPrefixWithoutTailingSlash = PhpLangUtil.getParentNamespaceFQN(commonPrefix);

      return commonPrefixWithoutTailingSlash.length();
    }

    return 0;
  }
}
