// Stand-in for the IDE platform's PopupChooserBuilder: builds a popup to pick an item of a list.
package com.intellij.openapi.ui.popup;

import com.intellij.util.Function;

import javax.swing.JList;

public class PopupChooserBuilder<T> {
  private final JList myList;

  public PopupChooserBuilder(JList list) {
    myList = list;
  }

  public PopupChooserBuilder<T> setTitle(String title) {
    return this;
  }

  public PopupChooserBuilder<T> setMovable(boolean movable) {
    return this;
  }

  public PopupChooserBuilder<T> setItemChoosenCallback(Runnable callback) {
    return this;
  }

  public PopupChooserBuilder<T> setFilteringEnabled(Function<Object, String> namer) {
    return this;
  }

  /** Runs the callback with the item the user picks; no item is picked here. */
  public PopupChooserBuilder<T> setItemChosenCallback(com.intellij.util.Consumer<? super T> callback) {
    return this;
  }

  public javax.swing.JComponent getChooserComponent() {
    return myList;
  }

  public JBPopup createPopup() {
    return dataContext -> {
    };
  }

  public PopupChooserBuilder<T> setResizable(boolean resizable) {
    return this;
  }

  public PopupChooserBuilder<T> setRequestFocus(boolean requestFocus) {
    return this;
  }

  /** The popup is never shown, so its listeners are never told anything. */
  public PopupChooserBuilder<T> addListener(JBPopupListener listener) {
    return this;
  }
}
