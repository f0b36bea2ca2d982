// Stand-in for the IDE platform's GotItTooltip: a one-time hint balloon (here: never shown).
package com.intellij.ui;

import com.intellij.openapi.Disposable;

import java.awt.Component;
import java.awt.Point;
import java.util.function.BiFunction;

import javax.swing.Icon;
import javax.swing.JComponent;

public class GotItTooltip {
  public static final BiFunction<Component, Object, Point> BOTTOM_MIDDLE = (component, balloon) -> new Point(component.getWidth() / 2, component.getHeight());

  public GotItTooltip(String id, String text, Disposable parentDisposable) {
  }

  /**
   * These builder calls drop their arguments and return the same tooltip.
   */
  public GotItTooltip withShowCount(int count) {
    return this;
  }

  public GotItTooltip withHeader(String header) {
    return this;
  }

  public GotItTooltip withIcon(Icon icon) {
    return this;
  }

  /**
   * Shows nothing, unlike the platform, which shows a balloon at the provider's point.
   */
  public void show(JComponent component, BiFunction<Component, Object, Point> pointProvider) {
  }
}
