/*
 * Adds a "Sort by Visibility" sorter to the structure view. Its comparator is the shared
 * PhpVisibilityComparator instance, which has no tie-breaker, so members of equal visibility
 * compare as equal. Its ID string is also its name.
 */
package com.jetbrains.php.structureView;

import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.Sorter;
import com.intellij.openapi.util.IconLoader;

import java.util.Comparator;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpVisibilitySorter implements Sorter {
  public static final Sorter INSTANCE = new PhpVisibilitySorter();
  /**
   * The icon is loaded once, when the class initializes, and shared by the action presentation.
   */
  private static final Icon ICON = IconLoader.getIcon("/objectBrowser/visibilitySort.png");
  private static final ActionPresentation PRESENTATION = new ActionPresentation() {
    public String getText() {
      return "Sort by Visibility";
    }

    public String getDescription() {
      return "Sort the elements by visibility: public, protected, private";
    }

    public Icon getIcon() {
      return PhpVisibilitySorter.ICON;
    }
  };

  @NonNls
  public static final String ID = "VISIBILITY_SORTER";

  public Comparator getComparator() {
    return PhpVisibilityComparator.INSTANCE;
  }

  public boolean isVisible() {
    // Always shown as an available sorting action.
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
