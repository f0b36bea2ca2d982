// Stand-in for the IDE platform's ListPopupStep: the choices of a list popup.
package com.intellij.openapi.ui.popup;

import java.util.List;

public interface ListPopupStep<T> extends PopupStep<T> {
  List<T> getValues();

  /** The separator drawn above the value, or null for none. */
  default ListSeparator getSeparatorAbove(T value) {
    return null;
  }
}
