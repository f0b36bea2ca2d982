// Stand-in for the IDE platform's NavigationUtil: opens elements and offers choice popups of elements (no popups are shown here).
package com.intellij.codeInsight.navigation;

import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.PsiElementProcessor;
import org.jetbrains.annotations.NotNull;

public final class NavigationUtil {
  private NavigationUtil() {
  }

  public static @NotNull JBPopup getPsiElementPopup(PsiElement @NotNull [] elements, String title) {
    return new ChoicePopup();
  }

  public static <T extends PsiElement> @NotNull JBPopup getPsiElementPopup(T @NotNull [] elements, @NotNull PsiElementListCellRenderer<? super T> renderer,
                                                                            String title, @NotNull PsiElementProcessor<? super T> processor) {
    return new ChoicePopup();
  }

  /** Opens the element's file at the element. */
  public static void activateFileWithPsiElement(@NotNull PsiElement element) {
    if (element instanceof Navigatable) ((Navigatable)element).navigate(true);
  }

  public static void hidePopupIfDumbModeStarts(@NotNull JBPopup popup, @NotNull Project project) {
  }

  /** A choice popup that is never shown. */
  private static final class ChoicePopup implements JBPopup {
    @Override
    public void showInBestPositionFor(DataContext dataContext) {
    }
  }
}
