/*
 * Supplies placeholder text for a PHP expression that interrupts an SQL injection: the
 * expression's source wrapped as ${text}, e.g. $id becomes ${$id}. It returns null when the
 * language's display name lacks SQL or the node's PSI is not a PhpExpression.
 */
package com.jetbrains.php.injection;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpExpression;

import org.jetbrains.annotations.Nullable;

public class DefaultSQLInPhpInjectionExternalFragmentSubstProvider implements PhpInjectionExternalFragmentSubstProvider {
  public static final DefaultSQLInPhpInjectionExternalFragmentSubstProvider INSTANCE = new DefaultSQLInPhpInjectionExternalFragmentSubstProvider();

  @Override
  public @Nullable String getExtFragmentSubst(ASTNode fragment, PsiElement context, Language language) {
    // Matched by substring of the display name, so every language whose display name contains SQL
    // qualifies.
    if (language.getDisplayName().contains("SQL")) {
      String text = fragment.getText();
      PsiElement psi = fragment.getPsi();
      if (psi instanceof PhpExpression) {
        return "${" + text + "}";
      }
    }
    return null;
  }
}
