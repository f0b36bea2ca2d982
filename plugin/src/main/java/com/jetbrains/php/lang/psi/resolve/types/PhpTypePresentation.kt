/*
 * Classifies a type string by testing its shape in a fixed order and handing the pieces to exactly
 * one Visitor callback, whose result is returned. The order is nullable prefix, int range, union,
 * intersection, plural, array with parameters, class-string, other parameters, then a plain base.
 * Earlier checks win, so "?A|B" reaches visitNullable with "A|B" and is never split as a union.
 * The object holds no state.
 */
package com.jetbrains.php.lang.psi.resolve.types

import com.intellij.openapi.util.NlsSafe
import org.jetbrains.annotations.ApiStatus

/**
 * A structured view over the type-string format understood by [PhpType].
 *
 * The [visit] method decomposes a type string into its structural components (nullable, union,
 * intersection, plural, array, parametrized, int-range, class-string). Callers supply a [Visitor]
 * that builds whatever representation they need.
 */
@ApiStatus.Internal
object PhpTypePresentation {


  @JvmStatic
  fun <R> visit(@NlsSafe type: String, visitor: Visitor<R>): R {
    // An empty string goes straight to visitBase.
    if (type.isEmpty()) return visitor.visitBase(type)

    // Nullable
    if (type.startsWith('?')) {
      return visitor.visitNullable(type.substring(1))
    }

    // Int range
    if (PhpType.getIntRangeBounds(type) != null) {
      return visitor.visitIntRange()
    }

    // Union
    val unionParts = PhpType.splitTopLevelUnion(type)
    // A single part is not reported as a one-member union.
    if (unionParts.size > 1) {
      return visitor.visitUnion(unionParts)
    }

    // Intersection
    val intersectionParts = PhpType.splitTopLevel(type, '&')
    if (intersectionParts.size > 1) {
      return visitor.visitIntersection(intersectionParts)
    }

    // Plural
    if (PhpType.isPluralType(type)) {
      val dimension = PhpType.getPluralDimension(type)
      val base = PhpType.unpluralize(type, dimension)
      return visitor.visitPlural(base, dimension)
    }

    // Array with element type parameters
    val base = PhpType.removeParametrisedType(type)
    // The leading backslash is dropped, so "array" and "\array" both match, ignoring case.
    val baseWithoutLeadingNamespaceSeparator = base.removePrefix("\\")
    if (baseWithoutLeadingNamespaceSeparator.equals("array", ignoreCase = true)) {
      val parts = PhpType.getParametrizedParts(type)
      if (parts.isNotEmpty()) {
        // The last parameter is taken as the element type, so earlier parameters are not passed
        // on.
        val elementType = parts.last()
        val elementTypeBase = PhpType.removeParametrisedType(elementType)
        val elementTypeBaseWithoutLeadingNamespaceSeparator = elementTypeBase.removePrefix("\\")
        val isMixed = elementTypeBaseWithoutLeadingNamespaceSeparator.equals("mixed", ignoreCase = true)
        return visitor.visitArray(elementType, isMixed)
      }
    }

    // Class-string
    if (base.equals("\\class-string", ignoreCase = true)) {
      return visitor.visitClassString()
    }


    // Parametrized
    if (PhpType.hasParameterizedPart(type)) {
      // Empty parameters are dropped, and if none remain the type falls back to its base name.
      val parts = PhpType.getParametrizedParts(type).filter { it.isNotEmpty() }
      if (parts.isNotEmpty()) {
        return visitor.visitParametrized(base, parts)
      }
      return visitor.visitBase(base)
    }

    return visitor.visitBase(base)
  }

  /**
   * Visitors get raw sub-strings and may pass them back to visit to handle nested types.
   */
  @ApiStatus.Internal
  interface Visitor<R> {
    fun visitNullable(@NlsSafe inner: String): R
    fun visitIntRange(): R
    fun visitUnion(@NlsSafe parts: List<String>): R
    fun visitIntersection(@NlsSafe parts: List<String>): R
    fun visitPlural(@NlsSafe base: String, dimension: Int): R
    fun visitArray(@NlsSafe elementType: String, isMixed: Boolean): R
    fun visitClassString(): R
    fun visitParametrized(@NlsSafe base: String, @NlsSafe params: List<String>): R
    fun visitBase(@NlsSafe base: String): R
  }
}
