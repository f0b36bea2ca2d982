// Stand-in for the IDE platform's XSmartStepIntoHandler: lists the calls on a line and steps into the chosen one.
package com.intellij.xdebugger.stepping;

import com.intellij.xdebugger.XSourcePosition;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public abstract class XSmartStepIntoHandler<V extends XSmartStepIntoVariant> {
  public abstract @NotNull List<V> computeSmartStepVariants(@NotNull XSourcePosition position);

  public abstract void startStepInto(@NotNull V variant);

  public abstract String getPopupTitle(@NotNull XSourcePosition position);
}
