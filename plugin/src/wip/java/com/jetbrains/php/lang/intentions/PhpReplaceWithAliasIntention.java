package com.jetbrains.php.lang.intentions;

import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpNameUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Replacing a reference with an alias of its class: the alias names it picks.
 */
public final class PhpReplaceWithAliasIntention {
  private PhpReplaceWithAliasIntention() {
  }

  /**
   * The short name when no import or class of the scope takes it, else the short name with the first
   * free number appended, e.g. "Foo1".
   */
  @NotNull
  public static String createUniqueClassAliasName(@NotNull PhpPsiElement scopeForUseOperator,
                                                  @NotNull String shortName,
                                                  @NotNull PhpGroupUseElement.PhpUseKeyword keyword) {
    return PhpNameUtil.unique(shortName, "", "", name ->
      !PhpCodeInsightUtil.canImport(scopeForUseOperator, PhpLangUtil.toFQN(name), name, keyword));
  }
}
