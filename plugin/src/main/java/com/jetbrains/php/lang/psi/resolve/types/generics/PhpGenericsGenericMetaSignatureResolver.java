package com.jetbrains.php.lang.psi.resolve.types.generics;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for generic signatures.
 */
public final class PhpGenericsGenericMetaSignatureResolver {
  private PhpGenericsGenericMetaSignatureResolver() {
  }

  /**
   * The type with a callable spelled as callable, \callable, Closure or \Closure (any case, with or without the types
   * between angle brackets) written as \Closure, so that the spellings compare equal; any other type as it is.
   */
  public static @NotNull String normalizeCallable(@NotNull String type) {
    String body = type.startsWith("\\") ? type.substring(1) : type;
    for (String name : new String[]{"callable", "Closure"}) {
      if (body.regionMatches(true, 0, name, 0, name.length()) &&
          (body.length() == name.length() || !Character.isJavaIdentifierPart(body.charAt(name.length())))) {
        return "\\Closure" + body.substring(name.length());
      }
    }
    return type;
  }
}
