// Stand-in for the IDE platform's PopupChooserBuilder: builds a popup to pick an item of a list. As the host answers dialogs
// with what they propose, the popup is answered with its first item, or the item named by what the user typed (DialogWrapper),
// and prints what was chosen; with filtering on, a typed text that names no item leaves nothing to choose, as the filtered
// popup shows no item.
package com.intellij.openapi.ui.popup;

import com.intellij.util.Function;

import javax.swing.JList;

public class PopupChooserBuilder<T> {
  private final JList myList;
  private String myTitle;
  private Runnable myCallback;
  private Function<Object, String> myNamer = String::valueOf;
  private boolean myFiltering;

  public PopupChooserBuilder(JList list) {
    myList = list;
  }

  public PopupChooserBuilder<T> setTitle(String title) {
    myTitle = title;
    return this;
  }

  public PopupChooserBuilder<T> setMovable(boolean movable) {
    return this;
  }

  public PopupChooserBuilder<T> setItemChoosenCallback(Runnable callback) {
    myCallback = callback;
    return this;
  }

  public PopupChooserBuilder<T> setFilteringEnabled(Function<Object, String> namer) {
    myNamer = namer;
    myFiltering = true;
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
      javax.swing.ListModel model = myList.getModel();
      if (model.getSize() == 0) return;
      String typed = com.intellij.openapi.ui.DialogWrapper.typedByUser;
      int chosen = myFiltering && typed != null ? -1 : 0;
      for (int i = model.getSize() - 1; i >= 0; i--) {
        if (myNamer.fun(model.getElementAt(i)).equals(typed)) chosen = i;
      }
      if (chosen < 0) {
        System.out.println(myTitle + ": no item matches '" + typed + "'");
        return;
      }
      myList.setSelectedIndex(chosen);
      System.out.println(myTitle + ": " + myNamer.fun(model.getElementAt(chosen)));
      if (myCallback != null) myCallback.run();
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
