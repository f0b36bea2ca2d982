package com.jetbrains.php.lang.classAlias;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for class aliases.
 */
public final class PhpClassAliasUtil {
  private PhpClassAliasUtil() {
  }

  /** The providers that recognise alias declarations: class_alias first, then those other parts register. */
  public static @NotNull List<PhpClassAliasProvider> getClassAliasProviders() {
    return Arrays.asList(PhpClassAliasProvider.PROVIDERS);
  }
}
