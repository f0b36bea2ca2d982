/*
 * PSI element for a Smarty include tag that finds the included file's path as a quoted string
 * literal, taken from the "file" attribute or else from a leading unnamed attribute. The literal's
 * text is the file name. A non-empty name makes the tag produce file references through
 * SmartyFileReferenceSet, and the literal also serves as the navigation target and the text
 * offset.
 */
package com.jetbrains.smarty.lang;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.smarty.SmartyFileReferenceSet;
import com.jetbrains.smarty.lang.psi.SmartyAttribute;
import com.jetbrains.smarty.lang.psi.SmartyTag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmartyIncludeTag extends SmartyTag {

  private static final String ourTagName = "include";

  public SmartyIncludeTag(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public boolean isFunction(){
    return true;
  }

  @Override
  @NotNull
  public String getName() {
    return ourTagName;
  }

  /**
   * Null-safe token check: returns false when the element or its AST node is missing, so callers
   * can pass the result of getNextSibling directly.
   */
  private static boolean checkType(PsiElement e, IElementType type) {
    if (e == null) return false;
    final ASTNode node = e.getNode();
    if (node == null) return false;
    return node.getElementType() == type;
  }

  @Nullable
  private static PsiElement getStringLiteral(PsiElement expr) {
    PsiElement element = expr.getFirstChild();
    if (!checkType(element, SmartyTokenTypes.DOUBLE_QUOTE) && !checkType(element, SmartyTokenTypes.SINGLE_QUOTE))
      return null;

    assert element != null;
    element = element.getNextSibling();
    if (!checkType(element, SmartyTokenTypes.STRING_LITERAL))
      return null;
    PsiElement stringLiteral = element;

    assert stringLiteral != null;
    element = stringLiteral.getNextSibling();
    if (!checkType(element, SmartyTokenTypes.DOUBLE_QUOTE) && !checkType(element, SmartyTokenTypes.SINGLE_QUOTE))
      return null;

    assert element != null;
    return element.getNextSibling() == null ? stringLiteral :
            null;
  }

  @Nullable
  private PsiElement getNameElement () {
    final PsiElement expr = getAttributeValue("file");
    if(expr != null) {
      return getStringLiteral(expr);
    }
    else {
      // no "file" attribute: use the first non-whitespace child if it is an unnamed attribute
      for(PsiElement r : getChildren()) {
        if (r instanceof PsiWhiteSpace) {
          continue;
        }
        if (r instanceof SmartyAttribute) {
          final String name = ((SmartyAttribute)r).getName();
          if(StringUtil.isEmpty(name)) {
            return getStringLiteral(r);
          }
        }
        // Only the first non-whitespace child is examined, so an unnamed attribute after a named
        // one is ignored.
        break;
      }
    }
    return null;
  }

  @NotNull
  public String getFileName () {
    PsiElement e = getNameElement();
    return e != null ? e.getText() : "";
  }

  @NotNull
  public PsiElement getNavigationElement() {
    PsiElement name = getNameElement();
    return name != null ? name : this;
  }

  @Override
  @NotNull
  public PsiReference[] getReferences() {
    final String fileName = getFileName();
    if (!StringUtil.isEmpty(fileName)) {
      final SmartyFileReferenceSet set = new SmartyFileReferenceSet(this, null);
      FileReference[] references = set.getAllReferences();
      return references;
    } else {
      return PsiReference.EMPTY_ARRAY;
    }
  }

  @Override
  public int getTextOffset() {
    // Placing the offset at the literal's start, when there is one, puts the caret on the file
    // path rather than on the tag opener.
    return getNavigationElement().getTextRange().getStartOffset();
  }
}
