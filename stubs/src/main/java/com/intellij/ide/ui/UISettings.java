// Stand-in for the IDE platform's UISettings: the appearance options of the IDE, at their defaults.
package com.intellij.ide.ui;

public class UISettings {
  private static final UISettings ourInstance = new UISettings();

  /** Whether list navigation wraps from the last item to the first. */
  public boolean CYCLE_SCROLLING = true;

  public static UISettings getInstance() {
    return ourInstance;
  }

  public boolean getCycleScrolling() {
    return CYCLE_SCROLLING;
  }

  /** Whether the IDE shows help tooltips; none are shown here. */
  public static boolean isIdeHelpTooltipEnabled() {
    return false;
  }
}
