package com.jetbrains.php.psalm.lang.inspections;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Psalm's advanced callable types ("callable(int, string $name): bool", "\Closure(int): void") as a type holds them.
 */
public final class PsalmAdvanceCallableParamsInspection {
  private static final Set<String> CALLABLE_NAMES = Set.of("callable", "\\callable", "Closure", "\\Closure");

  private PsalmAdvanceCallableParamsInspection() {
  }

  /**
   * One entry per advanced callable part of the type: its parameters (name, or "" when unnamed, with the type), then
   * one entry for its return type (empty when none is written).
   */
  public static @NotNull List<List<Pair<String, PhpType>>> getAdvancedCallableTypes(@NotNull Project project, @NotNull PhpType type) {
    List<List<Pair<String, PhpType>>> result = new ArrayList<>();
    for (String part : type.getTypesWithParametrisedParts()) {
      int open = part.indexOf('(');
      int close = findClosingParenthesis(part, open);
      if (open < 0 || close < open || !CALLABLE_NAMES.contains(part.substring(0, open))) continue;
      List<Pair<String, PhpType>> callable = new ArrayList<>();
      String parameters = part.substring(open + 1, close).trim();
      for (String parameter : parameters.isEmpty() ? List.<String>of() : PhpType.splitTopLevel(parameters, ',')) {
        parameter = parameter.trim();
        int name = parameter.lastIndexOf('$');
        String typeText = (name < 0 ? parameter : parameter.substring(0, name)).trim();
        callable.add(Pair.create(name < 0 ? "" : parameter.substring(name + 1), typeText.isEmpty() ? PhpType.EMPTY : PhpType.from(typeText)));
      }
      String rest = part.substring(close + 1).trim();
      callable.add(Pair.create("", rest.startsWith(":") ? PhpType.from(rest.substring(1).trim()) : PhpType.EMPTY));
      result.add(callable);
    }
    return result;
  }

  private static int findClosingParenthesis(@NotNull String text, int open) {
    if (open < 0) return -1;
    int depth = 0;
    for (int i = open; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '(') {
        depth++;
      }
      else if (c == ')' && --depth == 0) {
        return i;
      }
    }
    return -1;
  }
}
