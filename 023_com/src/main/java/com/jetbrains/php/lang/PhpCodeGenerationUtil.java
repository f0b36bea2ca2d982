/*
 * Builds PHP source text: backslash-joined namespace names, with or without a trailing separator,
 * and isset() wrappers.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

public final class PhpCodeGenerationUtil {

  private PhpCodeGenerationUtil() {
  }

  @NotNull
  public static String generateNamespaceName(@NotNull String[] namespace) {
    if (namespace.length == 0) {
      return "";
    }
    return StringUtil.join(namespace, "\\");
  }

  @NotNull
  public static String generateNamespaceNamePrefix(@NotNull String[] namespace) {
    // An empty namespace returns "" rather than a lone backslash; for {"A", "B"} the result is
    // A\B\.
    if (namespace.length == 0) {
      return "";
    }
    return generateNamespaceName(namespace) + "\\";
  }

  @NotNull
  public static String generateIssetExpression(@NotNull String variableOrArrayAccessExpression) {
    StringBuilder issetExpressionBuilder = new StringBuilder();
    // The argument is inserted as-is, with no checking that it is a variable or array access.
    return issetExpressionBuilder.append("isset(").append(variableOrArrayAccessExpression).append(")").toString();
  }
}
