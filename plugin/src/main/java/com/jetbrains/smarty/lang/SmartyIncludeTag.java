/*
 * Models a Smarty include tag whose target file comes from a quoted string literal, taken from the
 * "file" attribute value or else from a leading unnamed attribute. getNameElement locates that
 * literal token, and getFileName, getNavigationElement, getTextOffset and getReferences all build
 * on it. When no literal is found, navigation and offset fall back to the tag itself and no file
 * references are produced.
 */
package com.jetbrains.smarty.lang;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.smarty.SmartyFileReferenceSet;
import com.jetbrains.smarty.lang.psi.SmartyAttribute;
import com.jetbrains.smarty.lang.psi.SmartyTag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmartyIncludeTag extends SmartyTag {
  private static final String ourTagName = "include";

  public SmartyIncludeTag(@NotNull final ASTNode node) {
    super(node);
  }

  @Override
  public boolean isFunction() {
    return true;
  }

  @NotNull
  @Override
  public String getName() {
    return ourTagName;
  }

  /**
   * Null-tolerant token check, so callers can pass missing children or siblings without testing
   * them first.
   */
  private static boolean checkType(final PsiElement element, final IElementType type) {
    if (element == null) return false;
    final ASTNode node = element.getNode();
    if (node == null) return false;
    return node.getElementType() == type;
  }

  @Nullable
  private static PsiElement getStringLiteral(final PsiElement element) {
    // element is SmartyAttribute or just PsiElement

    final PsiElement firstChild = element.getFirstChild();
    // Accepts only the exact shape opening quote, STRING_LITERAL, closing quote, and returns the
    // middle token; for "a.tpl" that is the token whose text is a.tpl.
    if (!checkType(firstChild, SmartyTokenTypes.DOUBLE_QUOTE) && !checkType(firstChild, SmartyTokenTypes.SINGLE_QUOTE)) {
      return null;
    }

    final PsiElement nextSibling = firstChild.getNextSibling();
    if (!checkType(nextSibling, SmartyTokenTypes.STRING_LITERAL)) {
      return null;
    }

    final PsiElement next = nextSibling.getNextSibling();
    if (!checkType(next, SmartyTokenTypes.DOUBLE_QUOTE) && !checkType(next, SmartyTokenTypes.SINGLE_QUOTE)) {
      return null;
    }

    // Any extra sibling after the closing quote rejects the value.
    if (next.getNextSibling() == null) {
      return nextSibling;
    }

    return null;
  }

  @Nullable
  private PsiElement getNameElement() {
    // parse {include template file=template.tpl} alike syntax.

    final PsiElement firstChild = getAttributeValue("file");
    if (firstChild == null) {
      // if no "file" attribute,
      // use the first non-whitespace child when it is an attribute without a name

      for (final PsiElement psiElement : getChildren()) {
        if (psiElement instanceof PsiWhiteSpace) {
          continue;
        } else if (psiElement instanceof SmartyAttribute && StringUtil.isEmpty((((SmartyAttribute)psiElement).getName()))) {
          return getStringLiteral(psiElement);
        } else {
          break;
        }
      }
      return null;
    }
    else {
      return getStringLiteral(firstChild);
    }
  }

  @NotNull
  public String getFileName() {
    final PsiElement element = getNameElement();
    if (element != null) {
      // The literal token's text excludes the surrounding quotes.
      return element.getText();
    }

    return "";
  }

  @NotNull
  public PsiElement getNavigationElement() {
    final PsiElement nameElement = getNameElement();
    return nameElement != null ? nameElement : this;
  }


  @NotNull
  @Override
  public PsiReference[] getReferences() {
    // References are built only for a non-empty file name, so a tag without a recognised literal
    // yields an empty array.
    if (!StringUtil.isEmpty(getFileName())) {
      final SmartyFileReferenceSet referenceSet = new SmartyFileReferenceSet(this, null);
      return referenceSet.getAllReferences();
    }
    return PsiReference.EMPTY_ARRAY;
  }

  @Override
  public int getTextOffset() {
    // The offset follows the navigation element, so it is the start of the file literal when one
    // exists, otherwise the tag's own start.
    return getNavigationElement().getTextRange().getStartOffset();
  }
}
