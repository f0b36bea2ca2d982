/*
 * Recognises PHPDoc tags that sit on their own doc-comment line, using a fixed set of standard tag
 * names plus a shape check on what follows an unrecognised tag name. ALL_TAGS gathers the tag-name
 * constants, and isSimpleTag consults it before falling back to inspecting the tag's PSI children.
 */
package com.jetbrains.php.lang.documentation.phpdoc;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;

import java.util.Set;

public final class BasicPhpDocUtil {
  /**
   * Each constant includes the leading "@", because isSimpleTag compares it with the full text of
   * a DOC_TAG_NAME token.
   */
  @NlsSafe public static final String API_TAG = "@api";
  @NlsSafe public static final String AUTHOR_TAG = "@author";
  @NlsSafe public static final String CATEGORY_TAG = "@category";
  @NlsSafe public static final String COPYRIGHT_TAG = "@copyright";
  @NlsSafe public static final String DEPRECATED_TAG = "@deprecated";
  @NlsSafe public static final String EXAMPLE_TAG = "@example";
  @NlsSafe public static final String FILESOURCE_TAG = "@filesource";
  @NlsSafe public static final String GLOBAL_TAG = "@global";
  @NlsSafe public static final String IGNORE_TAG = "@ignore";
  @NlsSafe public static final String INTERNAL_TAG = "@internal";
  @NlsSafe public static final String LICENSE_TAG = "@license";
  @NlsSafe public static final String LINK_TAG = "@link";
  @NlsSafe public static final String METHOD_TAG = "@method";
  @NlsSafe public static final String PACKAGE_TAG = "@package";
  @NlsSafe public static final String PARAM_TAG = "@param";
  @NlsSafe public static final String PROPERTY_TAG = "@property";
  @NlsSafe public static final String PROPERTY_READ_TAG = "@property-read";
  @NlsSafe public static final String PROPERTY_WRITE_TAG = "@property-write";
  @NlsSafe public static final String RETURN_TAG = "@return";
  @NlsSafe public static final String SEE_TAG = "@see";
  @NlsSafe public static final String SINCE_TAG = "@since";
  @NlsSafe public static final String SUBPACKAGE_TAG = "@subpackage";
  @NlsSafe public static final String THROWS_TAG = "@throws";
  @NlsSafe public static final String TODO_TAG = "@todo";
  @NlsSafe public static final String USES_TAG = "@uses";
  @NlsSafe public static final String USED_BY_TAG = "@used-by";
  @NlsSafe public static final String VAR_TAG = "@var";
  @NlsSafe public static final String VERSION_TAG = "@version";
  @NlsSafe public static final String INHERITDOC_TAG = "@inheritDoc";
  @NlsSafe public static final String MIXIN_TAG = "@mixin";
  @NlsSafe public static final String FINAL_TAG = "@final";

  public static final Set<String> ALL_TAGS = Set.of(
    API_TAG,
    AUTHOR_TAG,
    CATEGORY_TAG,
    COPYRIGHT_TAG,
    DEPRECATED_TAG,
    EXAMPLE_TAG,
    FILESOURCE_TAG,
    GLOBAL_TAG,
    IGNORE_TAG,
    INTERNAL_TAG,
    LICENSE_TAG,
    LINK_TAG,
    METHOD_TAG,
    PACKAGE_TAG,
    PARAM_TAG,
    PROPERTY_TAG,
    PROPERTY_READ_TAG,
    PROPERTY_WRITE_TAG,
    RETURN_TAG,
    SEE_TAG,
    SINCE_TAG,
    SUBPACKAGE_TAG,
    THROWS_TAG,
    TODO_TAG,
    USES_TAG,
    USED_BY_TAG,
    VAR_TAG,
    VERSION_TAG,
    INHERITDOC_TAG,
    MIXIN_TAG,
    FINAL_TAG);

  /**
   * Returns true only for a phpDocTag whose previous sibling is a leading-asterisk token, after
   * skipping at most one whitespace sibling. Its name must also be a standard tag, or be followed
   * by nothing, a type, a variable, a reference, or a tag value that is empty or starts with an
   * identifier or text.
   */
  public static boolean isSimpleTag(PsiElement element) {
    if (!BasicPhpPsiUtil.isOfType(element, PhpDocStubElementTypes.phpDocTag)) {
      return false;
    }
    // Only a single whitespace sibling is skipped, here and for the first child below.
    PsiElement prev = element.getPrevSibling();
    if (prev instanceof PsiWhiteSpace) {
      prev = prev.getPrevSibling();
    }
    IElementType prevType = PsiUtilCore.getElementType(prev);
    // A tag that follows other text on the same doc line has a non-asterisk predecessor, so it
    // returns false.
    if (prevType == PhpDocTokenTypes.DOC_LEADING_ASTERISK || prevType == PhpDocTokenTypes.DOC_COMMENT_LEADING_ASTERISK) {
      PsiElement child = element.getFirstChild();
      if (child instanceof PsiWhiteSpace) {
        child = child.getNextSibling();
      }
      if (BasicPhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_TAG_NAME)) {
        // A known name is accepted whatever follows it, so "@param" with any value passes.
        if (ALL_TAGS.contains(child.getText())) {
          return true;
        }
        child = BasicPhpPsiUtil.getNextSiblingIgnoreWhitespace(child, true);
        // An unknown tag with nothing after its name, such as "* @custom", counts as simple.
        if (child == null) {
          return true;
        }
        IElementType childType = child.getNode().getElementType();
        if (childType == PhpDocElementTypes.phpDocType || childType == PhpDocElementTypes.phpDocVariable ||
            childType == PhpDocElementTypes.phpDocRef) {
          return true;
        }
        // Only the value's first child is examined; a value that starts with any other token falls
        // through to false.
        if (childType == PhpDocElementTypes.phpDocTagValue) {
          child = child.getFirstChild();
          if (child == null ||
              BasicPhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_IDENTIFIER) ||
              BasicPhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_TEXT)) {
            return true;
          }
        }
      }
    }
    // Reached for non-tags, tags not at the start of a doc line, and unknown tags whose following
    // element has any other shape.
    return false;
  }
}
