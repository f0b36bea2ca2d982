// Stand-in for the IDE platform's XValueModifier: sets a debugger value to what the user typed.
package com.intellij.xdebugger.frame;

import com.intellij.xdebugger.XExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XValueModifier {
  public void setValue(@NotNull XExpression expression, @NotNull XModificationCallback callback) {
    setValue(expression.getExpression(), callback);
  }

  /** The older form, taking the typed text; a modifier overrides one of the two. */
  public void setValue(@NotNull String expression, @NotNull XModificationCallback callback) {
    callback.errorOccurred("The value cannot be modified");
  }

  /** The text the value editor opens with; none by default. */
  public @Nullable String getInitialValueEditorText() {
    return null;
  }

  /** Hears whether the value was set. */
  public interface XModificationCallback {
    void valueModified();

    void errorOccurred(@NotNull String errorMessage);
  }
}
