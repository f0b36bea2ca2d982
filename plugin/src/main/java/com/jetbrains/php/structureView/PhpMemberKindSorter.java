/*
 * Orders sibling nodes in the structure tree by the member-kind weight that each
 * PhpStructureViewTreeElement reports, with lower weights first. PhpStructureViewModel uses the
 * one shared INSTANCE.
 */
package com.jetbrains.php.structureView;

import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.Sorter;

import java.util.Comparator;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpMemberKindSorter implements Sorter {
  public final static Sorter INSTANCE = new PhpMemberKindSorter();
  @NonNls private static final String ID = "KIND";
  private final Comparator myComparator = (o1, o2) -> {
    if (o1 instanceof PhpStructureViewTreeElement && o2 instanceof PhpStructureViewTreeElement) {
      PhpStructureViewTreeElement e1 = (PhpStructureViewTreeElement)o1;
      PhpStructureViewTreeElement e2 = (PhpStructureViewTreeElement)o2;

      // The sign of the difference sets the order: weights 1 and 3 give -2, so the first element
      // sorts before the second.
      return e1.getMemberKindWeight() - e2.getMemberKindWeight();
    }
    else {
      // Any pair that includes another node type compares as equal.
      return 0;
    }
  };

  @NotNull
  public Comparator getComparator() {
    return myComparator;
  }

  public boolean isVisible(){ return false; }

  @NotNull
  public ActionPresentation getPresentation() {
    return null;
  }

  @NotNull
  public String getName() {
    return ID;
  }

}
