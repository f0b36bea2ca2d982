// Stand-in for the IDE platform's UsageViewLongNameLocation: the long name of an element in the usage view.
package com.intellij.usageView;

import com.intellij.psi.ElementDescriptionLocation;

public final class UsageViewLongNameLocation extends ElementDescriptionLocation {
  public static final UsageViewLongNameLocation INSTANCE = new UsageViewLongNameLocation();

  private UsageViewLongNameLocation() {
  }
}
