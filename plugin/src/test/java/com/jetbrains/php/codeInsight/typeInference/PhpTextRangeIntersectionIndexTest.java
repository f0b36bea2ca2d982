/*
 * Checks how the range index merges stored ranges and answers intersection queries.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.util.TextRange;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpTextRangeIntersectionIndexTest {
  @Test
  void rangeBridgingTwoStoredRangesMergesThemAndCoversTheGap() {
    PhpTextRangeIntersectionIndex index = new PhpTextRangeIntersectionIndex();
    index.add(new TextRange(2, 4));
    index.add(new TextRange(6, 9));
    // The empty range at 5 lies in the gap between 4 and 6.
    assertFalse(index.intersects(new TextRange(5, 5)));
    // 3..6 overlaps both stored ranges, which then act as one range from 2 to 9, so 5 now falls
    // inside.
    index.add(new TextRange(3, 6));
    assertTrue(index.intersects(new TextRange(5, 5)));
    // 9..11 touches the end at 9 and counts as intersecting; 10..11 lies wholly past it.
    assertTrue(index.intersects(new TextRange(9, 11)));
    assertFalse(index.intersects(new TextRange(10, 11)));
  }

  @Test
  void enclosingRangeAbsorbsTheRangesInside() {
    PhpTextRangeIntersectionIndex index = new PhpTextRangeIntersectionIndex();
    index.add(new TextRange(10, 12));
    // 0..20 contains 10..12, so queries anywhere in 0..20 hit it and 21..30 does not.
    index.add(new TextRange(0, 20));
    assertTrue(index.intersects(new TextRange(15, 16)));
    assertFalse(index.intersects(new TextRange(21, 30)));
  }
}
