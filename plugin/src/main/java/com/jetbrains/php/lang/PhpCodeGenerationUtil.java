package com.jetbrains.php.lang;

import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Provides Language-sensitive code-generation utilities
 */
public final class PhpCodeGenerationUtil {
    private PhpCodeGenerationUtil() {
    }

    /**
     * Generates a PHP Namespace name from the given list of Namespace name parts.
     *
     * @param namespace Namespace parts, which preserves the order
     * @return Namespace name of the given PHP Namespace name parts
     */
    public static @NotNull String generateNamespaceName(final @NotNull String[] namespace) {
      // An empty array yields "" rather than a lone separator.
      if (namespace.length == 0) {
        return "";
      }
      // Parts are joined with a backslash, e.g. {"A","B"} gives "A\B".
      String result = StringUtil.join(namespace, "\\");
      if (result != null) {
        return result;
      }
      throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/PhpCodeGenerationUtil.generateNamespaceName must not return null");
    }

    /**
     * Generates a PHP Namespace name prefix from the given list of Namespace name parts.
     *
     * @param namespace Namespace parts, which preserves the order
     * @return Namespace prefix of the given PHP Namespace name parts
     */
    public static @NotNull String generateNamespaceNamePrefix(final @NotNull String[] namespace) {
      // Empty input gives "" so callers can prepend the prefix unconditionally for the global
      // namespace.
      if (namespace.length == 0) {
        return "";
      }
      // Adds a trailing backslash, e.g. {"A","B"} gives "A\B\".
      String result = generateNamespaceName(namespace) + "\\";
      if (result != null) {
        return result;
      }
      throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/PhpCodeGenerationUtil.generateNamespaceNamePrefix must not return null");
    }

    /**
     * Generates isset-expression from the variable-expression or array access expression.
     *
     * @param variableOrArrayAccessExpression variable-expression or array access expression
     * @return isset-expression
     */
    public static @NotNull String generateIssetExpression(final @NotNull String variableOrArrayAccessExpression) {
      final StringBuilder issetExpressionBuilder = new StringBuilder();
      // The argument is wrapped verbatim, e.g. "$a['k']" gives "isset($a['k'])".
      String result = issetExpressionBuilder.append("isset(").append(variableOrArrayAccessExpression).append(")").toString();
      if (result == null) {
        throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/PhpCodeGenerationUtil.generateIssetExpression must not return null");
      }
      return result;
    }
}
