// Stand-in for the IDE platform's IPopupChooserBuilder: builds a popup to pick items of a list (never shown here).
package com.intellij.openapi.ui.popup;

import com.intellij.util.Consumer;

import javax.swing.ListCellRenderer;
import java.util.Set;

public interface IPopupChooserBuilder<T> {
  IPopupChooserBuilder<T> setTitle(String title);

  /** Asked when the popup is cancelled; true lets it close. Never cancelled here. */
  default IPopupChooserBuilder<T> setCancelCallback(com.intellij.openapi.util.Computable<Boolean> callback) {
    return this;
  }

  /** The name screen readers give the list; nothing reads it here. */
  default IPopupChooserBuilder<T> setAccessibleName(String title) {
    return this;
  }

  /** The item selected when the popup opens; the stand-in list keeps no selection. */
  default IPopupChooserBuilder<T> setSelectedValue(T preselection, boolean shouldScroll) {
    return this;
  }

  IPopupChooserBuilder<T> setMovable(boolean movable);

  IPopupChooserBuilder<T> setResizable(boolean resizable);

  IPopupChooserBuilder<T> setRequestFocus(boolean requestFocus);

  IPopupChooserBuilder<T> setRenderer(ListCellRenderer<? super T> renderer);

  IPopupChooserBuilder<T> setSelectionMode(int selection);

  IPopupChooserBuilder<T> setItemChosenCallback(Consumer<? super T> callback);

  IPopupChooserBuilder<T> setItemsChosenCallback(Consumer<? super Set<? extends T>> callback);

  IPopupChooserBuilder<T> setItemSelectedCallback(Consumer<? super T> callback);

  IPopupChooserBuilder<T> addListener(JBPopupListener listener);

  JBPopup createPopup();
}
