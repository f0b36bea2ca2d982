/*
 * Base node for doc tags, giving subclasses the tag name, a combined type and the tag value. The
 * name is read from the first child only if that child is a tag-name token. The type merges the
 * types of the PhpDocType children in order. The value is delegated to PhpDocUtil and may be
 * overridden, as PhpDocLinkTagImpl does.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocPsiElementImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

public class PhpDocTagImpl extends PhpDocPsiElementImpl implements PhpDocTag {

  /**
   * A separate event object from the one on PhpDocVarImpl, so the two never compare equal.
   */
  public static final PsiScopeProcessor.Event PHP_DOC_RESOLVE
          = new PsiScopeProcessor.Event() {
  };
  public PhpDocTagImpl(ASTNode astNode) {
    super(astNode);
  }

  @NotNull
  public String getName() {
    final PsiElement nameNode=getFirstChild();
    // Returns "" when the first child is missing or is not a tag-name token, so callers get no
    // null.
    final String name = nameNode!=null && nameNode.getNode().getElementType()==PhpDocTokenTypes.DOC_TAG_NAME ? nameNode.getText() : "";
    if (name == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/documentation/phpdoc/psi/impl/tags/PhpDocTagImpl", "getName"));
    } else {
      return name;
    }
  }

  /**
   * Walks only the direct PSI children from first to last; a tag with no type children yields an
   * empty PhpType rather than null.
   */
  @NotNull
  public PhpType getType() {
    final PhpType type = new PhpType();
    PhpPsiElement firstChild = getFirstPsiChild();
    while (firstChild != null) {
      if (firstChild instanceof PhpDocType) {
        type.add(((PhpDocType) firstChild).getType());
      }
      firstChild= firstChild.getNextPsiSibling();
    }
    if (type == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/documentation/phpdoc/psi/impl/tags/PhpDocTagImpl", "getType"));
    } else {
      return type;
    }
  }

  /**
   * PhpDocLinkTagImpl overrides this to return only the text after the URL.
   */
  @NotNull
  public String getTagValue() {
    String tagValue = PhpDocUtil.getTagValue(this);
    if (tagValue == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/documentation/phpdoc/psi/impl/tags/PhpDocTagImpl", "getTagValue"));
    } else {
      return tagValue;
    }
  }
}
