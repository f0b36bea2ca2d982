// Stand-in for the IDE platform's CustomComponentExtensionWithSwingRenderer: renders a custom inspection-options control in Swing.
package com.intellij.codeInspection.ui;

import com.intellij.codeInspection.options.OptCustom;
import java.awt.Component;
import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CustomComponentExtensionWithSwingRenderer<T> {
  private final String myComponentId;

  protected CustomComponentExtensionWithSwingRenderer(@NotNull String componentId) {
    myComponentId = componentId;
  }

  /** The options control for the data, kept in its serialized form. */
  public @NotNull OptCustom component(T data) {
    return new OptCustom(myComponentId, serializeData(data));
  }

  public abstract @NotNull JComponent render(T data, @Nullable Component parent);

  public abstract @NotNull String serializeData(T data);

  public abstract T deserializeData(@NotNull String data);
}
