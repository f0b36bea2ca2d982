package com.jetbrains.php.lang.psi.resolve.types;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helpers for showing types to the user.
 */
public final class PhpTypePresentationUtil {
  private PhpTypePresentationUtil() {
  }

  /**
   * Drops a plain type where the same type stands with its parametrised parts too: of "\array"
   * and "\array<int>" only the second is kept.
   */
  public static @NotNull Collection<String> filterOutRedundantParametrizedBaseTypes(@NotNull Collection<String> types) {
    Set<String> parametrisedBases = new LinkedHashSet<>();
    for (String type : types) {
      if (PhpType.hasParameterizedPart(type)) parametrisedBases.add(PhpType.removeParametrisedType(type));
    }
    Set<String> result = new LinkedHashSet<>();
    for (String type : types) {
      if (PhpType.hasParameterizedPart(type) || !parametrisedBases.contains(type)) result.add(type);
    }
    return result;
  }
}
