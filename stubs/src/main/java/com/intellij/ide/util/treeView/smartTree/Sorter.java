// Stand-in for the IDE platform's smart-tree Sorter: a toggle that orders sibling nodes.
package com.intellij.ide.util.treeView.smartTree;

import com.intellij.navigation.ItemPresentation;

import java.util.Comparator;

public interface Sorter extends TreeAction {
  Comparator getComparator();

  /** False for a sorter that always applies and has no toolbar button. */
  boolean isVisible();

  /** Orders nodes by their shown text, ignoring case; nodes without text go first. */
  Sorter ALPHA_SORTER = new Sorter() {
    private final Comparator<Object> myComparator = (o1, o2) -> String.CASE_INSENSITIVE_ORDER.compare(text(o1), text(o2));

    private String text(Object o) {
      ItemPresentation presentation = o instanceof TreeElement ? ((TreeElement)o).getPresentation() : null;
      String text = presentation == null ? null : presentation.getPresentableText();
      return text == null ? "" : text;
    }

    @Override
    public Comparator getComparator() {
      return myComparator;
    }

    @Override
    public boolean isVisible() {
      return true;
    }

    @Override
    public ActionPresentation getPresentation() {
      return new ActionPresentationData("Sort Alphabetically", null, null);
    }

    @Override
    public String getName() {
      return "ALPHA";
    }
  };
}
