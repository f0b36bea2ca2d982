/*
 * Renders PHP named elements in a PSI element list, taking each element's text from a rendering
 * mode fixed in the constructor and showing no container text.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.ide.util.PsiElementListCellRenderer;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

public class PhpNamedElementPsiElementListCellRenderer extends PsiElementListCellRenderer<PhpNamedElement> {
  private final PhpNamedElementRenderingInfo myRenderingInfo;

  public PhpNamedElementPsiElementListCellRenderer(final boolean showMethodNames) {
    // A true showMethodNames selects DIFFERENT_NAMES, and false selects SAME_NAMES.
    myRenderingInfo = showMethodNames ? PhpNamedElementRenderingInfo.DIFFERENT_NAMES : PhpNamedElementRenderingInfo.SAME_NAMES;
  }

  @Override
  public String getElementText(PhpNamedElement element) {
    return myRenderingInfo.getPresentableText(element);
  }

  @Override
  public String getContainerText(PhpNamedElement element, String name) {
    // Returning null shows no container text beside the element.
    return null;
  }
}
