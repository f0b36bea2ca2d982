/*
 * Marks PHP functions that are registered as WordPress hook callbacks as entry points for
 * unused-code analysis, so they are not reported as dead. Nothing is an entry point while the
 * WordPress data service is missing or disabled. Otherwise a function qualifies when the callbacks
 * index holds any value under its fully qualified name in the whole project scope.
 */
package com.jetbrains.php.wordpress.hooks;

import com.intellij.codeInspection.reference.EntryPoint;
import com.intellij.codeInspection.reference.RefElement;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.wordpress.settings.WPDataService;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class WPHookEntryPoint extends EntryPoint {

  @NotNull
  @Override
  public String getDisplayName() {
    return PhpBundle.message("php.dead.code.entries");
  }

  @Override
  public boolean isEntryPoint(@NotNull RefElement refElement, @NotNull PsiElement psiElement) {
    return isEntryPoint(psiElement);
  }

  @Override
  public boolean isEntryPoint(@NotNull PsiElement psiElement) {
    WPDataService dataService = WPDataService.getInstance(psiElement.getProject());
    if (dataService == null || !dataService.isEnabled()) {
      return false;
    }
    return psiElement instanceof Function && isHookCallback((Function)psiElement);
  }

  /**
   * The index is keyed by fully qualified name, so only callbacks indexed under that exact name
   * are found.
   */
  private static boolean isHookCallback(@NotNull Function function) {
    return FileBasedIndex.getInstance()
      .getValues(WPHookCallbacksIndex.KEY, function.getFQN(), GlobalSearchScope.allScope(function.getProject())).size() > 0;
  }

  @Override
  public boolean isSelected() {
    return true;
  }

  @Override
  public void setSelected(boolean selected) {

  }

  @Override
  public void readExternal(Element element) throws InvalidDataException {

  }

  @Override
  public void writeExternal(Element element) throws WriteExternalException {

  }
}
