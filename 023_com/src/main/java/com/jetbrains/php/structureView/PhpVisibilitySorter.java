/*
 * Offers visibility ordering as a structure-view sorter, supplying the action's text, description
 * and icon, and delegates every comparison to the shared PhpVisibilityComparator.INSTANCE.
 */
package com.jetbrains.php.structureView;

import com.intellij.icons.AllIcons;
import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.Sorter;

import java.util.Comparator;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpVisibilitySorter implements Sorter {

  public final static Sorter INSTANCE = new PhpVisibilitySorter();

  private final static ActionPresentation PRESENTATION = new ActionPresentation() {
    @NotNull
    public String getText() {
      return "Sort by Visibility";
    }

    public String getDescription() {
      return "Sort the elements by visibility: public, protected, private";
    }

    public Icon getIcon() {
      return AllIcons.ObjectBrowser.VisibilitySort;
    }
  };

  /**
   * getName returns this identifier, so it is the key the sorter is known by.
   */
  @NonNls
  public static final String ID = "VISIBILITY_SORTER";

  @NotNull
  public Comparator getComparator() {
    return PhpVisibilityComparator.INSTANCE;
  }

  /**
   * The sorter action is always shown.
   */
  public boolean isVisible() {
    return true;
  }

  @NotNull
  public ActionPresentation getPresentation() {
    return PRESENTATION;
  }

  @NotNull
  public String getName() {
    return ID;
  }
}
