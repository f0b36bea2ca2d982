/*
 * Colours PHP string literals passed to query-builder calls, using the enclosing call's name and
 * the literal's argument position to choose placeholder, identifier, keyword or full DQL
 * highlighting. Every highlight is an INFORMATION annotation made by highlightInfo that only sets
 * text attributes, and most of them span the literal minus its two quote characters. Literals in
 * query positions are parsed as DQL by processQuery, and a visitor maps each interesting node's
 * range from the parsed file back into the PHP file. addBackground adds the DQL_EXPR colour under
 * alias and query literals, on top of their token colours.
 */
package com.jetbrains.php.dql.queryBuilder

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.startOffset
import com.jetbrains.php.dql.lexer.DqlLexer
import com.jetbrains.php.dql.psi.DqlFullyQualifiedName
import com.jetbrains.php.dql.psi.DqlJoinAssociationPathExpression
import com.jetbrains.php.dql.psi.DqlLiteral
import com.jetbrains.php.dql.psi.DqlNamedParameter
import com.jetbrains.php.dql.psi.DqlPositionalParameter
import com.jetbrains.php.dql.psi.DqlStateFieldPathExpression
import com.jetbrains.php.dql.psi.impl.DqlRecursiveVisitor
import com.jetbrains.php.lang.highlighter.PhpHighlightingData
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression

class DqlBuilderAnnotator : Annotator {
  override fun annotate(element: PsiElement, holder: AnnotationHolder) {
    if (element !is StringLiteralExpression) {
      return
    }


    if (!dqlBuilderStringLiteralPattern
        .accepts(element)) {
      return
    }

    // The nearest enclosing method call, not counting the literal itself; a literal outside any
    // call gets no highlighting.
    val calledMethod = PsiTreeUtil.getParentOfType(element, MethodReference::class.java, true) ?: return
    val parameters = calledMethod.parameters
    // Zero-based position of the literal among the call's arguments; it is -1 when the literal is
    // nested inside another expression instead of being passed directly, so the fixed index checks
    // below do not match then.
    val index = parameters.indexOf(element)
    val name = calledMethod.name
    if (index == 0 && name == "setParameter") {
      // A literal shorter than three characters has no text between its quotes (for example '' has
      // length 2), so the start+1..end-1 range would be empty.
      if (element.textLength < 3) return
      val range = TextRange(element.textRange.startOffset + 1, element.textRange.endOffset - 1)
      val key = PhpHighlightingData.DQL_PLACEHOLDER
      highlightInfo(holder, range, key)
      return
    }

    if (index == 1 && name == "from") {
      if (element.textLength < 3) return
      val range = TextRange(element.textRange.startOffset + 1, element.textRange.endOffset - 1)
      val key = DefaultLanguageHighlighterColors.IDENTIFIER
      highlightInfo(holder, range, key)
      addBackground(element, holder)
      return
    }
    // The sort direction is coloured as a keyword only when the contents are exactly ASC or DESC;
    // other casing, such as asc, falls through to the checks below.
    if (index == 1 && (name == "orderBy" || name == "addOrderBy") && (element.contents == "ASC" || element.contents == "DESC") ) {
      val range = TextRange(element.textRange.startOffset + 1, element.textRange.endOffset - 1)
      val key = DefaultLanguageHighlighterColors.KEYWORD
      highlightInfo(holder, range, key)
      return
    }
    // No return follows, so a literal that is both an alias position and a query position for the
    // same method gets both treatments.
    if (dqlBuilderMethodsAliasDeclarationsIndexes.get(name)?.contains(index) == true) {
      val range = TextRange(element.textRange.startOffset + 1, element.textRange.endOffset - 1)
      val key = DefaultLanguageHighlighterColors.IDENTIFIER
      highlightInfo(holder, range, key)
      addBackground(element, holder)
    }
    // Methods missing from the query index map end processing here.
    val injectIndexes = dqlBuilderMethodsQueryIndexes.get(name) ?: return
    if (injectIndexes.contains(index)) {
      processQuery(element, holder)
      addBackground(element, holder)
    }

  }

  private fun addBackground(element: StringLiteralExpression, holder: AnnotationHolder) {
    val range = TextRange(element.textRange.startOffset + 1, element.textRange.endOffset - 1)
    val key = PhpHighlightingData.DQL_EXPR
    highlightInfo(holder, range, key)
  }



  fun highlightInfo(holder: AnnotationHolder, range: TextRange, textAttributesKey: TextAttributesKey) {
    // The key's external name also serves as the annotation message, and the range is used as
    // given, in file offsets.
    holder.newAnnotation(HighlightSeverity.INFORMATION, textAttributesKey.externalName).range(range)
      .textAttributes(textAttributesKey).create()
  }


  private fun processQuery(element: StringLiteralExpression, holder: AnnotationHolder) {
    // offset of the query text inside the parsed DQL file
    val shift = 23
    // When parseDql returns null no token colours are added, but the caller still applies
    // addBackground afterwards.
    val psi = parseDql(element) ?: return
    psi.accept(object : DqlRecursiveVisitor() {
      fun processVariableAndField(variable: PsiElement, field: PsiElement) {
        // Unlike the parameter and literal ranges below, these ranges are not shifted left by
        // shift here; they come from getQueryElementTextRange, and only the literal's start offset
        // is added.
        var variableRange = getQueryElementTextRange(variable).shiftRight(element.startOffset)
        var fieldRange = getQueryElementTextRange(field).shiftRight(element.startOffset)
        highlightInfo(holder, variableRange, DefaultLanguageHighlighterColors.LOCAL_VARIABLE)
        highlightInfo(holder, fieldRange, DefaultLanguageHighlighterColors.INSTANCE_FIELD)
      }



      override fun visitElement(el: PsiElement) {
        // Keywords starting at or before shift lie in the text wrapped around the query for
        // parsing, not in the user's literal, so they are skipped.
        if (DqlLexer.getKeywordMap().contains(el.text) && el.startOffset > shift) {
          val elementRange = getQueryElementTextRange(el).shiftRight(element.startOffset)
          highlightInfo(holder, elementRange, DefaultLanguageHighlighterColors.KEYWORD)
        }
      }

      override fun visitFullyQualifiedName(el: DqlFullyQualifiedName) {
        var elementRange = getQueryElementTextRange(el).shiftRight(element.startOffset)
        highlightInfo(holder, elementRange, PhpHighlightingData.CLASS)
      }

      override fun visitStateFieldPathExpression(o: DqlStateFieldPathExpression) {
        val variable = o.identificationVariable
        val field = o.stateField
        processVariableAndField(variable, field)
      }

      override fun visitJoinAssociationPathExpression(o: DqlJoinAssociationPathExpression) {
        val variable = o.identificationVariable
        // A join path without a collection-valued field is skipped entirely, so its variable is
        // not coloured either.
        val field = o.collectionValuedAssociationField?.fieldIdentificationVariable ?: return
        processVariableAndField(variable, field)
      }

      override fun visitNamedParameter(o: DqlNamedParameter) {
        // Maps a parsed-file range back into the PHP file: a parameter at 30..33 in the parsed
        // file, in a literal starting at offset 100, becomes 30-23+100 = 107..110.
        val range = o.textRange.shiftLeft(shift).shiftRight(element.startOffset)
        highlightInfo(holder, range, PhpHighlightingData.DQL_PLACEHOLDER)
      }

      override fun visitLiteral(o: DqlLiteral) {
        // Only integer literals get the NUMBER colour; other literal kinds are not coloured by
        // this visitor.
        if (o.integer != null) {
          val range = o.textRange.shiftLeft(shift).shiftRight(element.startOffset)
          highlightInfo(holder, range, DefaultLanguageHighlighterColors.NUMBER)
        }

      }

      override fun visitPositionalParameter(param: DqlPositionalParameter) {
        val parameterRange = param.textRange.shiftLeft(shift).shiftRight(element.startOffset)
        highlightInfo(holder, parameterRange, PhpHighlightingData.DQL_PLACEHOLDER)
      }
    })

  }
}
