package com.jetbrains.php.lang.inspections;

import com.intellij.codeInsight.navigation.PsiTargetNavigator;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiEditorUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.findUsages.PhpNamedElementPsiElementListCellRenderer;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * @see #showPopup(PsiElement, List, String)
 */
public abstract class PhpNavigateToMultipleElementsQuickFixBase implements LocalQuickFix {
  /**
   * Shows a popup that lets a user navigate to one of multiple presented elements.
   *
   * @param anchor        highlighted element, will be used as a position for the popup and a foundation
   *                        for editor configuration
   * @param declaration   list of navigatables
   * @param text text to display in the title bar of the popup
   */
  protected void showPopup(@NotNull PsiElement anchor, List<? extends Navigatable> declaration, @Nls String text) {
    // Without an editor there is nowhere to show the popup, so the fix silently does nothing.
    final Editor editor = PsiEditorUtil.findEditor(anchor);
    final PhpNamedElementPsiElementListCellRenderer pr = new PhpNamedElementPsiElementListCellRenderer(false);
    if(editor == null) {
      return;
    }
    // Navigatables that are not PhpNamedElement are dropped, since the renderer only presents
    // named elements.
    final PsiTargetNavigator<PhpNamedElement> navigator = new PsiTargetNavigator<>(ContainerUtil.filterIsInstance(declaration, PhpNamedElement.class))
      .presentationProvider(pr::computePresentation);
    final JBPopup popup = navigator.createPopup(anchor.getProject(), text);
    popup.showInBestPositionFor(editor);
  }

  @Override
  public final boolean startInWriteAction() {
    return false;
  }
}
