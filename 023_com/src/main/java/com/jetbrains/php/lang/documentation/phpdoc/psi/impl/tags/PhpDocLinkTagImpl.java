/*
 * Splits a PHPDoc link tag's value into a leading URL and the remaining text. Both methods look
 * only at the first PSI child, and only when it is a tag value node.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLinkTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocLinkTagImpl extends PhpDocTagImpl implements PhpDocLinkTag {
  public PhpDocLinkTagImpl(ASTNode astNode) {
    super(astNode);
  }

  public PhpDocLinkTagImpl(PhpDocTagStub stub) {
    super(stub, PhpDocElementTypes.phpDocTag);
  }


  @Nullable
  @Override
  public String getURL() {
    PsiElement firstPsiChild = getFirstPsiChild();
    if (PhpPsiUtil.isOfType(firstPsiChild, PhpDocElementTypes.phpDocTagValue)) {
      // Takes the first DOC_URL token directly inside the value.
      PsiElement urlElement = PhpPsiUtil.getChildOfType(firstPsiChild, PhpDocTokenTypes.DOC_URL);
      if (urlElement != null) {
        return urlElement.getText();
      }
    }
    return null;
  }

  @NotNull
  @Override
  public String getTagValue() {
    PsiElement tagValueElement = getFirstPsiChild();
    if (PhpPsiUtil.isOfType(tagValueElement, PhpDocElementTypes.phpDocTagValue)) {
      String url = getURL();
      return url != null ? tagValueElement.getText().substring(url.length()).trim() : tagValueElement.getText();
    }
    return "";
  }
}
