package com.jetbrains.php.refactoring.importReferences;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.refactoring.PhpAliasImporter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Collects the class names code uses where it stands now, so that after the code is moved or
 * copied into another scope the same names still mean the same classes there: each name the new
 * scope does not already bind gets a use statement.
 */
public class PhpClassReferenceResolver extends PhpClassReferenceExtractor {
  /**
   * The name as the code writes it, mapped to the fully qualified name it stands for.
   */
  private final Map<String, String> myReferences = new LinkedHashMap<>();

  @Override
  protected void processReference(@NotNull String alias, @NotNull String fqn, @NotNull PsiElement aliasElement) {
    myReferences.put(alias, fqn);
  }

  public void processElement(@NotNull PsiElement element) {
    processElement(element, true);
  }

  public void processElements(@NotNull Collection<? extends PsiElement> elements) {
    processElements(elements, true);
  }

  public void importReferences(@NotNull PhpPsiElement scopeHolder, @NotNull PsiElement insertedElement) {
    importReferences(scopeHolder, Collections.singletonList(insertedElement));
  }

  /**
   * Imports the collected names into the scope the elements were inserted in. A name is skipped
   * when the scope binds it already (a use statement or a class declared there), when the class is
   * in the scope's own namespace, or when a global class is used by its own name in the global
   * namespace. The inserted elements keep the names as written.
   */
  public void importReferences(@NotNull PhpPsiElement scopeHolder, @NotNull Collection<? extends PsiElement> insertedElements) {
    Set<String> bound = getNamesInScope(scopeHolder);
    for (Map.Entry<String, String> entry : myReferences.entrySet()) {
      String name = entry.getKey();
      String fqn = entry.getValue();
      if (PhpCodeInsightUtil.isSameNamespace(scopeHolder, fqn) || bound.contains(name) || isGlobalClassInGlobalScope(scopeHolder, fqn, name)) {
        continue;
      }
      boolean ownName = PhpLangUtil.equalsClassNames(PhpLangUtil.toShortName(fqn), name);
      PhpAliasImporter.insertUseStatement(fqn, ownName ? null : name, scopeHolder);
      bound.add(name);
    }
  }

  private static boolean isGlobalClassInGlobalScope(@NotNull PhpPsiElement scopeHolder, @NotNull String fqn, @NotNull String name) {
    String namespace = scopeHolder instanceof PhpNamespace ? ((PhpNamespace)scopeHolder).getFQN() : "\\";
    return "\\".equals(namespace) && PhpLangUtil.equalsClassNames(fqn, PhpLangUtil.toFQN(name));
  }

  private static Set<String> getNamesInScope(@NotNull PhpPsiElement scopeHolder) {
    Set<String> names = new HashSet<>();
    for (PhpUseList list : PhpCodeInsightUtil.collectImports(scopeHolder)) {
      PhpUse[] declarations = list.getDeclarations();
      if (declarations == null) continue;
      for (PhpUse declaration : declarations) {
        names.add(declaration.getName());
      }
    }
    for (PsiElement child : scopeHolder.getChildren()) {
      if (child instanceof PhpClass) names.add(((PhpClass)child).getName());
    }
    return names;
  }
}
