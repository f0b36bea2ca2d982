package com.jetbrains.php.refactoring.importReferences;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpAliasImporter;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers the classes that code refers to (with the alias each is written with) before the code
 * is moved, copied or inlined, and then adds the use statements that the code needs at its new place.
 */
public class PhpClassReferenceResolver extends PhpClassReferenceExtractor {
  private final Map<String, String> myAliasToFqn = new LinkedHashMap<>();

  @Override
  protected void processReference(@NotNull String alias, @NotNull String fqn, @NotNull PsiElement aliasElement) {
    myAliasToFqn.putIfAbsent(alias, fqn);
  }

  public void processElement(@NotNull PsiElement element) {
    processElement(element, true);
  }

  public void processElements(@NotNull Collection<? extends PsiElement> elements) {
    processElements(elements, true);
  }

  public void importReferences(@NotNull PhpPsiElement scopeHolder, @NotNull PsiElement element) {
    importReferences(scopeHolder, Collections.singletonList(element));
  }

  /**
   * Adds to the scope a use statement for each remembered class that the scope does not already
   * name the same way: classes of the scope's own namespace and classes already imported under the
   * same alias need none. The elements are the code at its new place, inside the scope.
   */
  public void importReferences(@NotNull PhpPsiElement scopeHolder, @NotNull Collection<? extends PsiElement> elements) {
    Map<String, String> aliases = PhpCodeInsightUtil.getAliasesInScope(scopeHolder);
    for (Map.Entry<String, String> entry : myAliasToFqn.entrySet()) {
      String alias = entry.getKey();
      String fqn = entry.getValue();
      if (PhpCodeInsightUtil.isSameNamespace(scopeHolder, fqn) && PhpLangUtil.toShortName(fqn).equals(alias)) continue;
      String imported = aliases.get(alias);
      if (imported != null) continue;
      PhpAliasImporter.insertUseStatement(fqn, PhpLangUtil.toShortName(fqn).equals(alias) ? null : alias, scopeHolder);
      aliases.put(alias, fqn);
    }
  }
}
