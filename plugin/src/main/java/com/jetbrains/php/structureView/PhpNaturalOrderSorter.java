/*
 * Orders sibling nodes in the structure tree by where their PSI elements appear in the source
 * text, so the nodes follow declaration order. The one shared INSTANCE is the last entry in
 * PhpStructureViewModel's sorter array.
 */
package com.jetbrains.php.structureView;

import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.Sorter;

import java.util.Comparator;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpNaturalOrderSorter implements Sorter {
  public final static Sorter INSTANCE = new PhpNaturalOrderSorter();
  @NonNls private static final String ID = "NATURAL_ORDER";
  private final Comparator myComparator = (o1, o2) -> {
    if (o1 instanceof PhpStructureViewTreeElement && o2 instanceof PhpStructureViewTreeElement) {
      PhpStructureViewTreeElement e1 = (PhpStructureViewTreeElement)o1;
      PhpStructureViewTreeElement e2 = (PhpStructureViewTreeElement)o2;

      int offset1 = e1.getPsiElement().getTextOffset();
      int offset2 = e2.getPsiElement().getTextOffset();

      // Offsets 120 and 40 give 80, so the element at offset 40 sorts first.
      return offset1 - offset2;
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
