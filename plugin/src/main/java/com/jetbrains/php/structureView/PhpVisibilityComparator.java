/*
 * Orders structure view elements by visibility: public first, then protected, then private, then
 * everything else. Ties go to an optional next comparator, and with none they compare as equal.
 */
package com.jetbrains.php.structureView;

import com.intellij.openapi.diagnostic.Logger;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public class PhpVisibilityComparator implements Comparator {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.structureView.PhpVisibilityComparator");
  /**
   * The shared instance has no next comparator, so elements of equal visibility compare as 0.
   */
  public static Comparator INSTANCE = new PhpVisibilityComparator(null);

  private final Comparator myNextComparator;

  public PhpVisibilityComparator(final Comparator nextComparator) {
    this.myNextComparator = nextComparator;
  }

  @Override
  public int compare(@NotNull final Object descriptor1, @NotNull final Object descriptor2) {
    int accessLevel1 = getAccessLevelSortOrder(descriptor1);
    int accessLevel2 = getAccessLevelSortOrder(descriptor2);

    if (accessLevel1 == accessLevel2 && myNextComparator != null) {
      return myNextComparator.compare(descriptor1, descriptor2);
    }
    // Subtracting in reverse puts higher orders first: public (2) against private (0) gives 0 - 2
    // = -2, so public sorts ahead.
    return accessLevel2 - accessLevel1;

  }

  private static int getAccessLevelSortOrder(@NotNull final Object element) {
    if (element instanceof AccessLevelSortOrderProvider) {
      return ((AccessLevelSortOrderProvider) element).getAccessLevelSortOrder();
    } else {
      // Objects that do not provide an order are logged by class name and then treated as
      // OTHER_ORDER.
      LOG.error(element.getClass().getName());
      return AccessLevelSortOrderProvider.OTHER_ORDER;
    }
  }

  /**
   * Higher values sort earlier.
   */
  public static interface AccessLevelSortOrderProvider {
    public static final int PUBLIC_MEMBER_ORDER = 2;
    public static final int PROTECTED_MEMBER_ORDER = 1;
    public static final int PRIVATE_MEMBER_ORDER = 0;
    public static final int OTHER_ORDER = -1;

    int getAccessLevelSortOrder();
  }

}
