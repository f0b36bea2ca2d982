/*
 * Orders structure-view nodes by visibility. Nodes implementing AccessLevelSortOrderProvider
 * report a rank; every other object ranks OTHER_ORDER. Higher ranks sort first, and equal ranks go
 * to the optional next comparator. INSTANCE has none, so equal ranks compare as 0.
 */
package com.jetbrains.php.structureView;

import com.intellij.openapi.diagnostic.Logger;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public class PhpVisibilityComparator implements Comparator {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.structureView.PhpVisibilityComparator");
  private final Comparator myNextComparator;

  public PhpVisibilityComparator(Comparator nextComparator) {
    myNextComparator = nextComparator;
  }

  public int compare(@NotNull Object descriptor1, @NotNull Object descriptor2) {
    int sortOrder1 = getAccessLevelSortOrder(descriptor1);
    int sortOrder2 = getAccessLevelSortOrder(descriptor2);
    if ((sortOrder1 == sortOrder2) && (myNextComparator != null)) {
      return myNextComparator.compare(descriptor1, descriptor2);
    }
    // Descending by rank: public (2) against private (0) gives 0 - 2 = -2, so public sorts first.
    // Ranks lie between -1 and 2, so the subtraction cannot overflow.
    return sortOrder2 - sortOrder1;
  }

  private static int getAccessLevelSortOrder(@NotNull Object element) {
    if (element instanceof AccessLevelSortOrderProvider) {
      AccessLevelSortOrderProvider sortOrderProvider = (AccessLevelSortOrderProvider) element;
      return sortOrderProvider.getAccessLevelSortOrder();
    }
    return AccessLevelSortOrderProvider.OTHER_ORDER;
  }


  public static final Comparator INSTANCE = new PhpVisibilityComparator(null);


  public static interface AccessLevelSortOrderProvider {

    /**
     * Larger values sort earlier; OTHER_ORDER (-1) places non-members after private members.
     */
    public static final int PUBLIC_MEMBER_ORDER = 2;
    public static final int PROTECTED_MEMBER_ORDER = 1;
    public static final int PRIVATE_MEMBER_ORDER = 0;
    public static final int OTHER_ORDER = -1;


    int getAccessLevelSortOrder();
  }
}
