/*
 * Renders PHP type strings as HTML for quick documentation. Each type is walked recursively
 * through PhpTypePresentation.visit, and nullable, union, intersection, array and generic forms
 * are rebuilt with their punctuation. Primitive names are written as styled signature fragments,
 * and any other name is handed to PhpNamedElementDocSource.tryToAppendLink so it becomes a link
 * resolved against the given context. Separators are appended after every part and the last one is
 * cut off afterwards by trimTrailing. Sorting is a separate entry point that orders the type
 * strings before display.
 */
package com.jetbrains.php.lang.documentation

import com.intellij.lang.documentation.QuickDocHighlightingHelper
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.jetbrains.php.lang.highlighter.PhpHighlightingData
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.resolve.types.PhpTypePresentation

object PhpDocTypeRenderer {

  @JvmStatic
  fun appendTypesWithParametrisedParts(
    buffer: StringBuilder,
    types: Collection<@NlsSafe String>,
    delimiter: String,
    isGenerationForRenderedDoc: Boolean,
    context: PsiElement
  ) {
    // Entries that begin with '?' are skipped entirely, so they produce no output and no
    // delimiter.
    for (type in types) {
      if (!StringUtil.startsWithChar(type, '?')) {
        // treats `FirstClass&SecondClass` intersection types the same way as PHPDoc-style unions (see splitTopLevel)
        val intersectionParts = PhpType.splitTopLevel(type, '&')
        // An entry such as "A&B" splits into two parts and is rendered recursively with "&"
        // between them. The outer delimiter then follows it, just as it follows a plain type.
        if (intersectionParts.size > 1) {
          appendTypesWithParametrisedParts(buffer, intersectionParts, "&", isGenerationForRenderedDoc, context)
          buffer.append(delimiter)
          continue
        }

        appendTypeWithParametrisedParts(buffer, type, isGenerationForRenderedDoc, context)
        buffer.append(delimiter)
      }
    }
    // Removes the single delimiter left after the last rendered entry.
    trimTrailing(buffer, delimiter)
  }

  @JvmStatic
  fun sortTypesWithParametrisedParts(
    types: Collection<@NlsSafe String>
  ): List<@NlsSafe String> {
    if (types.isEmpty()) {
      return emptyList()
    }
    // Sorts by the value of PhpType.removeParametrisedType, ignoring case, and breaks ties by
    // comparing the full strings, also ignoring case.
    val comparator = Comparator
      .comparing<String, String>(PhpType::removeParametrisedType, String.CASE_INSENSITIVE_ORDER)
      .thenComparing(String.CASE_INSENSITIVE_ORDER)
    return types.sortedWith(comparator)
  }

  private fun appendTypeWithParametrisedParts(
    buffer: StringBuilder,
    @NlsSafe type: String,
    isGenerationForRenderedDoc: Boolean,
    context: PsiElement
  ) {
    if (type.isEmpty()) return

    // Each visitor callback appends its own text and recurses for nested parts, so arbitrarily
    // nested types end up in one flat buffer.
    PhpTypePresentation.visit(type, object : PhpTypePresentation.Visitor<Unit> {
      override fun visitNullable(inner: String) {
        buffer.append("?")
        appendTypeWithParametrisedParts(buffer, inner, isGenerationForRenderedDoc, context)
      }

      // Integer ranges are shown as plain \int.
      override fun visitIntRange() {
        appendPrimitiveType(buffer, "\\int", isGenerationForRenderedDoc)
      }

      override fun visitUnion(parts: List<String>) {
        for (part in parts) {
          appendTypeWithParametrisedParts(buffer, part, isGenerationForRenderedDoc, context)
          buffer.append("|")
        }
        trimTrailing(buffer, "|")
      }

      override fun visitIntersection(parts: List<String>) {
        for (part in parts) {
          appendTypeWithParametrisedParts(buffer, part, isGenerationForRenderedDoc, context)
          buffer.append("&")
        }
        trimTrailing(buffer, "&")
      }

      override fun visitPlural(base: String, dimension: Int) {
        appendTypeWithParametrisedParts(buffer, base, isGenerationForRenderedDoc, context)
        // For example, dimension 2 appends "[][]" after the base type.
        buffer.append(StringUtil.repeat("[]", dimension))
      }

      override fun visitArray(elementType: String, isMixed: Boolean) {
        // A mixed-element array is shown as the bare \array primitive, not as mixed[].
        if (isMixed) {
          appendPrimitiveType(buffer, "\\array", isGenerationForRenderedDoc)
        } else {
          appendTypeWithParametrisedParts(buffer, elementType, isGenerationForRenderedDoc, context)
          buffer.append("[]")
        }
      }

      override fun visitClassString() {
        appendPrimitiveType(buffer, "\\string", isGenerationForRenderedDoc)
      }

      override fun visitParametrized(base: String, params: List<String>) {
        appendSimpleType(buffer, base, isGenerationForRenderedDoc, context)
        if (params.isNotEmpty()) {
          // The angle brackets are written as HTML entities because the buffer holds HTML. For two
          // parameters the output is "Base&lt;P1, P2&gt;". With no parameters, only the base is
          // written.
          buffer.append("&lt;")
          for (param in params) {
            appendTypeWithParametrisedParts(buffer, param, isGenerationForRenderedDoc, context)
            buffer.append(", ")
          }
          trimTrailing(buffer, ", ")
          buffer.append("&gt;")
        }
      }

      override fun visitBase(base: String) {
        appendSimpleType(buffer, base, isGenerationForRenderedDoc, context)
      }
    })
  }

  private fun appendSimpleType(
    buffer: StringBuilder,
    @NlsSafe type: String,
    isGenerationForRenderedDoc: Boolean,
    context: PsiElement
  ) {
    // Primitive, resource/number and plural-primitive names get highlighting only. Every other
    // name is treated as a named element and is linked.
    if (PhpType.isPrimitiveType(type) || PhpType.isResourceOrNumberType(type) || PhpType.isPluralPrimitiveType(type)) {
      appendPrimitiveType(buffer, type, isGenerationForRenderedDoc)
    } else {
      PhpNamedElementDocSource.tryToAppendLink(buffer, type, true, context, true)
    }
  }

  private fun appendPrimitiveType(
    buffer: StringBuilder,
    @NlsSafe type: String,
    isGenerationForRenderedDoc: Boolean
  ) {
    val normalized = PhpType.toString(type)
    // Rendered documentation uses the doc-identifier style; otherwise the primitive type-hint
    // style is used.
    val attributesKey = if (isGenerationForRenderedDoc) PhpHighlightingData.DOC_IDENTIFIER else PhpHighlightingData.PRIMITIVE_TYPE_HINT
    QuickDocHighlightingHelper.appendStyledSignatureFragment(buffer, normalized, attributesKey)
  }

  /**
   * Cuts the suffix only if the buffer really ends with it. For example, "A|B|" with "|" gives
   * start 3 and becomes "A|B", while "A|B" is left unchanged. An empty suffix or a buffer shorter
   * than the suffix does nothing.
   */
  private fun trimTrailing(buffer: StringBuilder, suffix: String) {
    if (suffix.isEmpty()) return
    if (buffer.length < suffix.length) return

    val start = buffer.length - suffix.length
    for (idx in suffix.indices) {
      if (buffer[start + idx] != suffix[idx]) return
    }
    buffer.setLength(start)
  }
}
