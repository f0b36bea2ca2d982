// Stand-in for the IDE platform's HintUtil: the colours of hint popups.
package com.intellij.codeInsight.hint;

import java.awt.Color;

public final class HintUtil {
  public static final Color INFORMATION_COLOR = new Color(253, 254, 226);

  private HintUtil() {
  }
}
