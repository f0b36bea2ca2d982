package com.jetbrains.php.codeInsight.typeInference

import com.intellij.openapi.util.TextRange

import java.util.TreeMap

import org.jetbrains.annotations.ApiStatus

/**
 * Keeps a small interval set for O(log n) "does this text range intersect any added range?" checks.
 *
 * Adjacent and overlapping ranges are merged.
 */
@ApiStatus.Internal
internal class PhpTextRangeIntersectionIndex {
  /**
   * Invariant: stored intervals never overlap or touch. Ends are compared inclusively, so [0,5]
   * and [5,8] merge into [0,8].
   */
  private val endByStart = TreeMap<Int, Int>()

  fun add(range: TextRange) {
    val start = extendedStart(range.startOffset)
    endByStart[start] = absorbOverlapping(start, range.endOffset)
  }

  fun intersects(range: TextRange): Boolean {
    // The greatest interval starting at or before range.endOffset is enough; any earlier interval ends before it.
    val candidate = endByStart.floorEntry(range.endOffset)
    // A range that only touches the candidate at one offset still counts as intersecting.
    return candidate != null && candidate.value >= range.startOffset
  }

  private fun extendedStart(start: Int): Int {
    // Reuse the start of an existing interval that already reaches this position.
    val floor = endByStart.floorEntry(start)
    return if (floor != null && floor.value >= start) floor.key else start
  }

  private fun absorbOverlapping(start: Int, end: Int): Int {
    var mergedEnd = end
    // Inclusive, so an interval already keyed at start is removed and its end folded in before the
    // map entry is rewritten.
    val following = endByStart.tailMap(start, true).entries.iterator()
    while (following.hasNext()) {
      val interval = following.next()
      // E.g. with [2,4] and [6,9] stored, adding [3,6] gives [2,9].
      if (interval.key > mergedEnd) {
        break
      }
      mergedEnd = maxOf(mergedEnd, interval.value)
      following.remove()
    }
    return mergedEnd
  }
}
