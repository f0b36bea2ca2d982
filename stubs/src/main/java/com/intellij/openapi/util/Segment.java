// Stand-in for the IDE platform's Segment: something with a start and an end offset.
package com.intellij.openapi.util;

public interface Segment {
  int getStartOffset();

  int getEndOffset();
}
