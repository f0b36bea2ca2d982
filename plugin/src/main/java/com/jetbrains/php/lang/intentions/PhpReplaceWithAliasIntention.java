package com.jetbrains.php.lang.intentions;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.refactoring.PhpNameUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writing a reference under an alias name, and building the use entry that declares such an alias
 * (the inverse of {@link PhpInlineAliasIntention}).
 */
public final class PhpReplaceWithAliasIntention {
  private PhpReplaceWithAliasIntention() {
  }

  /**
   * The qualifier and name of the reference are replaced by {@code name}; what follows the name in
   * the element (call arguments, for example) stays.
   */
  public static void replaceReference(@NotNull Project project, @NotNull PsiReference reference, @NotNull String name) {
    PsiElement element = reference.getElement();
    String text = name + element.getText().substring(reference.getRangeInElement().getEndOffset());
    PsiElement replacement = element instanceof PhpDocType ? PhpPsiElementFactory.createPhpDocType(project, text)
                           : element instanceof ClassReference ? PhpPsiElementFactory.createClassReference(project, text)
                           : PhpPsiElementFactory.createFirstFromText(project, element.getClass(), "<?php\n" + text + ";");
    if (replacement != null) {
      element.replace(replacement);
    }
  }

  /**
   * A use entry of the same kind (class, function or const) and target as {@code use}, declaring
   * {@code alias}; a null alias gives a plain entry.
   */
  public static @NotNull PhpUse createUseWithAlias(@NotNull Project project, @NotNull PhpUse use, @Nullable String alias) {
    String keyword = use.isOfFunction() ? "function" : use.isOfConst() ? "const" : null;
    PhpUseList list = PhpPsiElementFactory.createUseStatementWithKeyword(project, keyword, use.getFQN(), alias);
    return PhpPsiUtil.getChildOfClass(list, PhpUse.class);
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
