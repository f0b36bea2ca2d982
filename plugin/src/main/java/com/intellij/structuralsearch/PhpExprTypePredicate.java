/*
 * Decides whether a PHP element found by structural search has a type that fits a given pattern
 * type. The constructor parses the "|"-separated type text once into a PhpType of fully qualified
 * names. match lifts an identifier or leaf token to its parent, requires a PhpTypedElement, and
 * accepts it if its inferred type overlaps the pattern. When hierarchy matching is enabled, it
 * also accepts a type convertible to the pattern according to the project's PhpIndex.
 */
package com.intellij.structuralsearch;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.structuralsearch.impl.matcher.MatchContext;
import com.intellij.structuralsearch.impl.matcher.predicates.MatchPredicate;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.Nullable;

public class PhpExprTypePredicate extends MatchPredicate
{
  private final boolean myHierarchy;
  private final PhpType myPatternType;

  public PhpExprTypePredicate(String type, boolean hierarchy) {
    myHierarchy = hierarchy;
    myPatternType = buildPatternType(type);
  }

  /**
   * Each "|"-separated part becomes one builder entry, normalized with PhpLangUtil.toFQN, so
   * "Foo|int" yields a union of two types.
   */
  public PhpType buildPatternType(String type) {
    PhpType.PhpTypeBuilder b = PhpType.builder();
    StringUtil.split(type, "|").stream().
      map(PhpLangUtil::toFQN).
      forEach(b::add);
    return b.build();
  }

  public boolean match(PsiElement node, int start, int end, MatchContext context)
  {
    final PhpTypedElement element = ObjectUtils.tryCast(getParentIfNeeded(node), PhpTypedElement.class);
    if (element == null) {
      return false;
    }
    PhpType elementType = element.getType();

    // Direct overlap is tried first, and the index-backed convertibility check runs only when
    // myHierarchy is set and no overlap was found.
    return PhpType.intersects(myPatternType, elementType) ||
           myHierarchy && myPatternType.isConvertibleFrom(elementType, PhpIndex.getInstance(element.getProject()));
  }

  @Nullable
  public PsiElement getParentIfNeeded(PsiElement node) {
    node = StructuralSearchUtil.getParentIfIdentifier(node);
    // A leaf that remains after identifier lifting is replaced by its parent, so the cast in match
    // can reach an enclosing element instead of a bare token.
    if (node instanceof LeafPsiElement) {
      return ((LeafPsiElement) node).getParent();
    }
    return node;
  }
}
