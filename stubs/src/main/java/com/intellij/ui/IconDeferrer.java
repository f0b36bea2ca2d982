// Stand-in for the IDE platform's IconDeferrer: icons worked out later; here the evaluator runs at once.
package com.intellij.ui;

import com.intellij.util.Function;

import javax.swing.Icon;

public class IconDeferrer {
  private static final IconDeferrer INSTANCE = new IconDeferrer();

  public static IconDeferrer getInstance() {
    return INSTANCE;
  }

  public <T> Icon defer(Icon base, T param, Function<? super T, ? extends Icon> evaluator) {
    Icon icon = evaluator.fun(param);
    return icon != null ? icon : base;
  }
}
