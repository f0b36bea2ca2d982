/*
 * Supplies the fallback placeholder for a PHP expression spliced into injected SQL. When the
 * target language's display name contains SQL and the fragment's PSI is a PHP expression, it
 * returns the text wrapped as ${...}, so $id becomes ${$id}; otherwise it returns null.
 */
package com.jetbrains.php.injection;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpExpression;

import org.jetbrains.annotations.Nullable;

public class DefaultSQLInPhpInjectionExternalFragmentSubstProvider implements PhpInjectionExternalFragmentSubstProvider {
  public static DefaultSQLInPhpInjectionExternalFragmentSubstProvider INSTANCE = new DefaultSQLInPhpInjectionExternalFragmentSubstProvider();

  @Nullable
  @Override
  public  String getExtFragmentSubst(ASTNode fragment, PsiElement context, Language language) {
    if (language.getDisplayName().contains("SQL")) {
      String text = fragment.getText();
      if (fragment.getPsi() instanceof PhpExpression) {
        return "${" + text + '}';
      }
    }
    return null;
  }
}
