package com.jetbrains.php.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

/**
 * Renames the alias of an import ("use A\B as C").
 */
public final class PhpUseWithAliasRenameProcessor {
  private PhpUseWithAliasRenameProcessor() {
  }

  /**
   * The imports of the scope of the same kind (class, "function" or "const" keyword) that bring
   * in the given short name, under an alias or under their own last name part.
   */
  public static @NotNull Stream<PhpUse> importsWithSameName(@NotNull String shortName, @NotNull PhpPsiElement scope, @NotNull String keyword) {
    return PhpCodeInsightUtil.collectImports(scope).stream()
      .flatMap(list -> Arrays.stream(list.getDeclarations())
        .filter(use -> keyword.equals(PhpGroupUseElement.getKeyword(use, list))))
      .filter(use -> sameName(use.getAliasName() != null ? use.getAliasName() : PhpLangUtil.toShortName(use.getFQN()), shortName, keyword));
  }

  /**
   * The declarations in the scope that the short name would clash with: classes for a class
   * import, functions for a "use function", constants for a "use const".
   */
  public static @NotNull Collection<PhpNamedElement> getConflictDeclarations(@NotNull PhpUseList list, @NotNull PsiElement scope, @NotNull String shortName) {
    String keyword = PhpGroupUseElement.getKeyword(null, list);
    List<PhpNamedElement> result = new ArrayList<>();
    for (PhpNamedElement element : PsiTreeUtil.findChildrenOfType(scope, PhpNamedElement.class)) {
      boolean ofKind = switch (keyword) {
        case "function" -> element instanceof Function && !(element instanceof Method) && !((Function)element).isClosure();
        case "const" -> element instanceof Constant;
        default -> element instanceof PhpClass;
      };
      if (ofKind && sameName(element.getName(), shortName, keyword)) {
        result.add(element);
      }
    }
    return result;
  }

  // Class and function names are case-insensitive in PHP, constant names are not.
  private static boolean sameName(String name, @NotNull String shortName, @NotNull String keyword) {
    return "const".equals(keyword) ? shortName.equals(name) : shortName.equalsIgnoreCase(name);
  }
}
