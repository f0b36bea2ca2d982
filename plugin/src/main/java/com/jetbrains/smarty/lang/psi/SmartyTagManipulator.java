/*
 * Content manipulator for Smarty tags that rewrites an attribute value. It finds the first
 * SmartyAttribute anywhere under the tag and swaps that attribute's first string-literal child for
 * a new literal built from the new content.
 */
package com.jetbrains.smarty.lang.psi;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.AbstractElementManipulator;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

public class SmartyTagManipulator extends AbstractElementManipulator<SmartyTag> {

  @Override
  public SmartyTag handleContentChange(final SmartyTag element, final TextRange range, final String newContent) throws IncorrectOperationException {

    // The given range is not used, because the replacement always covers a whole literal.
    final PsiElement attr = PsiTreeUtil.findChildOfType(element, SmartyAttribute.class);
    if (attr != null) {

      for (PsiElement attrChild = attr.getFirstChild(); attrChild != null; attrChild = attrChild.getNextSibling()) {
        if ((attrChild.getNode()).getElementType() == SmartyTokenTypes.STRING_LITERAL) {
          PsiElement newLiteral = new SmartyElementCreator(element.getProject()).createStringLiteral(newContent);
          // If the element creator returns null, the scan moves on to the next child of the
          // attribute.
          if (newLiteral != null) {
            attrChild.replace(newLiteral);
            return element;
          }
        }
      }
    }
    // With no attribute or no replaceable literal, the tag is returned unchanged.
    return element;
  }
}
