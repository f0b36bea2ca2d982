/*
 * Picks how goto-target popups draw PHP named elements: getRenderer hands back the nested renderer
 * for them and null for anything else, and that renderer shows each element's name with its
 * presentation's location string as the container text.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.codeInsight.navigation.GotoTargetHandler;
import com.intellij.codeInsight.navigation.GotoTargetRendererProvider;
import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.navigation.ItemPresentation;
import com.intellij.navigation.NavigationItem;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

public class PhpGotoTargetRendererProvider implements GotoTargetRendererProvider {
  public PsiElementListCellRenderer getRenderer(PsiElement element, GotoTargetHandler.GotoData gotoData) {
    if (element instanceof PhpNamedElement) {
      return new JSClassListCellRenderer();
    }
    return null;
  }

  static class JSClassListCellRenderer extends PsiElementListCellRenderer<PhpNamedElement> {

    public String getElementText(PhpNamedElement element) {
      return element.getName();
    }

    protected String getContainerText(PhpNamedElement element, final String name) {
      ItemPresentation presentation = ((NavigationItem)element).getPresentation();
      // With no presentation the container text is null.
      return presentation != null ? presentation.getLocationString() : null;
    }

    protected int getIconFlags() {
      // Zero adds no extra icon flags for the base renderer.
      return 0;
    }
  }
}
