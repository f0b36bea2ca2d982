// Stand-in for the IDE platform's PlaceInGrid: where a tab sits in a run/debug tool window's grid.
package com.intellij.execution.ui.layout;

public enum PlaceInGrid {
  center, right, bottom, left
}
