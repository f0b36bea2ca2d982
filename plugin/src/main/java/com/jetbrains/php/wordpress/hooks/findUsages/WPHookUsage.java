package com.jetbrains.php.wordpress.hooks.findUsages;

import com.intellij.find.usages.api.PsiUsage;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * A usage of a WordPress hook name: where the hook is registered (add_action, add_filter) counts as
 * its declaration, where it is run (do_action, apply_filters) as a plain usage.
 */
public final class WPHookUsage implements PsiUsage {
  private final PsiUsage myUsage;
  private final boolean myRegistration;

  public WPHookUsage(@NotNull PsiUsage usage, boolean registration) {
    myUsage = usage;
    myRegistration = registration;
  }

  @Override
  public @NotNull PsiFile getFile() {
    return myUsage.getFile();
  }

  @Override
  public @NotNull TextRange getRange() {
    return myUsage.getRange();
  }

  @Override
  public boolean getDeclaration() {
    return myRegistration;
  }
}
