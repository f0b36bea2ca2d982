// Stand-in for the IDE platform's DefaultArrangementEntry: an entry holding its range, parent, children and dependencies.
package com.intellij.psi.codeStyle.arrangement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps a fixed range, parent and match flag; children and dependencies are added after
 * construction. The dependency list stays null until the first addDependency, and an empty range
 * (start equal to end) is accepted.
 */
public class DefaultArrangementEntry implements ArrangementEntry {
  private final List<ArrangementEntry> myChildren = new ArrayList<>();
  private final ArrangementEntry myParent;
  private final int myStartOffset;
  private final int myEndOffset;
  private final boolean myCanBeMatched;
  private List<ArrangementEntry> myDependencies;

  public DefaultArrangementEntry(@Nullable ArrangementEntry parent, int startOffset, int endOffset, boolean canBeMatched) {
    if (endOffset < startOffset) {
      throw new IllegalArgumentException("end offset " + endOffset + " before start offset " + startOffset);
    }
    myParent = parent;
    myStartOffset = startOffset;
    myEndOffset = endOffset;
    myCanBeMatched = canBeMatched;
  }

  @Nullable
  @Override
  public ArrangementEntry getParent() {
    return myParent;
  }

  @NotNull
  @Override
  public List<? extends ArrangementEntry> getChildren() {
    return myChildren;
  }

  public void addChild(@NotNull ArrangementEntry entry) {
    myChildren.add(entry);
  }

  @Nullable
  @Override
  public List<? extends ArrangementEntry> getDependencies() {
    return myDependencies;
  }

  public void addDependency(@NotNull ArrangementEntry dependency) {
    if (myDependencies == null) {
      myDependencies = new ArrayList<>();
    }
    myDependencies.add(dependency);
  }

  @Override
  public int getStartOffset() {
    return myStartOffset;
  }

  @Override
  public int getEndOffset() {
    return myEndOffset;
  }

  @Override
  public boolean canBeMatched() {
    return myCanBeMatched;
  }
}
