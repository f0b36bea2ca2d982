// Stand-in for the IDE platform's PopupChooserBuilder: builds a popup to pick an item of a list.
package com.intellij.openapi.ui.popup;

import com.intellij.util.Function;

import javax.swing.JList;

public class PopupChooserBuilder {
  private final JList myList;

  public PopupChooserBuilder(JList list) {
    myList = list;
  }

  public PopupChooserBuilder setTitle(String title) {
    return this;
  }

  public PopupChooserBuilder setMovable(boolean movable) {
    return this;
  }

  public PopupChooserBuilder setItemChoosenCallback(Runnable callback) {
    return this;
  }

  public PopupChooserBuilder setFilteringEnabled(Function<Object, String> namer) {
    return this;
  }

  public JBPopup createPopup() {
    return dataContext -> {
    };
  }

  public PopupChooserBuilder setResizable(boolean resizable) {
    return this;
  }

  public PopupChooserBuilder setRequestFocus(boolean requestFocus) {
    return this;
  }

  /** The popup is never shown, so its listeners are never told anything. */
  public PopupChooserBuilder addListener(JBPopupListener listener) {
    return this;
  }
}
