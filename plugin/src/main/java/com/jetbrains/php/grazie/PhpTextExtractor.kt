/*
 * Supplies checkable prose from PHP code to Grazie. Each supported element kind gets its own
 * builder and text domain; other elements yield null. PHPDoc comments and tag values share one
 * builder that drops comment delimiters, leading asterisks and line-edge blanks. Tag values also
 * drop code-like parts. Same-type line or block comments lying close together are merged, so a
 * sentence spread over several lines is checked as one text.
 */
package com.jetbrains.php.grazie

import com.intellij.grazie.text.TextContent
import com.intellij.grazie.text.TextContentBuilder
import com.intellij.grazie.text.TextExtractor
import com.intellij.grazie.utils.getNotSoDistantSimilarSiblings
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType
import com.intellij.psi.util.elementType
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethodTag
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.PhpNamedElement
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import com.jetbrains.php.lang.psi.elements.Variable

class PhpTextExtractor : TextExtractor() {

  /**
   * Delimiter and leading-asterisk tokens are excluded so only the words of a doc comment remain.
   */
  private val docMarkup: List<IElementType> = listOf(
    PhpDocTokenTypes.DOC_COMMENT_START,
    PhpDocTokenTypes.DOC_COMMENT_END,
    PhpDocTokenTypes.DOC_COMMENT_LEADING_ASTERISK,
    PhpDocTokenTypes.DOC_LEADING_ASTERISK
  )
  /**
   * Strips spaces and tabs at line starts and ends so indentation is never part of the checked
   * text.
   */
  private val docBuilder: TextContentBuilder = TextContentBuilder.FromPsi.excluding { it.elementType in docMarkup }.removingIndents(" \t").removingLineSuffixes(" \t")
  private val commentBuilder: TextContentBuilder = TextContentBuilder.FromPsi.removingIndents(" \t").removingLineSuffixes(" \t")

  override fun buildTextContent(element: PsiElement, allowedDomains: Set<TextContent.TextDomain>): TextContent? {
    // A when takes the first matching branch, so the method-tag case must stay ahead of the
    // general tag case. Tags inside doc comments and variables inside literals become unknown
    // fragments rather than text.
    return when (element) {
      // PHPDoc documentation
      is PhpDocComment -> docBuilder.withUnknown { it is PhpDocTag }.build(element, TextContent.TextDomain.DOCUMENTATION)

      // "@method" declaration
      is PhpDocMethodTag -> TextContent.join(getTagValues(element, PhpDocElementTypes.DOC_METHOD_DESCRIPTION)
        .mapNotNull(::buildDocCommentFromTagValue));

      // any other PHPDoc tag
      is PhpDocTag -> TextContent.join(getTagValues(element, PhpDocElementTypes.phpDocTagValue)
        .mapNotNull(::buildDocCommentFromTagValue));

      // String literal
      is StringLiteralExpression -> TextContentBuilder.FromPsi.withUnknown { it is Variable }.build(element, TextContent.TextDomain.LITERALS)

      // simple comment
      is PsiComment -> when (element.elementType) {
        // Nearby siblings of the same comment type are built one by one and joined with newlines;
        // three consecutive // lines, for example, become one three-line text.
        PhpTokenTypes.C_STYLE_COMMENT, PhpTokenTypes.LINE_COMMENT -> TextContent.joinWithWhitespace('\n',
          getNotSoDistantSimilarSiblings(element) { s -> s.elementType == element.elementType }
            .mapNotNull { commentBuilder.build(it, TextContent.TextDomain.COMMENTS) })

        else -> null
      }

      else -> null
    }
  }

  /**
   * Types, references, named elements, tag names and static markers are dropped, so only the tag's
   * descriptive words are checked.
   */
  private fun buildDocCommentFromTagValue(element: PsiElement) =
    docBuilder
      .excluding { it is PhpDocRef || it is PhpDocType
                   || it is PhpNamedElement || it.elementType == PhpDocTokenTypes.DOC_TAG_NAME || it.elementType == PhpDocTokenTypes.DOC_STATIC }
      .withUnknown { it is PhpDocTag }
      .build(element, TextContent.TextDomain.DOCUMENTATION)

  /**
   * An empty list is returned when the tag has no child of the requested type.
   */
  private fun getTagValues(root: PsiElement, phpDocElementType: IElementType): Collection<PsiElement> {
    val tagValue = PhpPsiUtil.getChildOfType(root, phpDocElementType)
    return if (tagValue != null) {
      getNotSoDistantSimilarSiblings(tagValue) { s -> s.elementType == tagValue.elementType }
    } else emptyList()
  }

}
