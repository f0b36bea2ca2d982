// Stand-in for the IDE platform's BaseListPopupStep: a list popup step over given values.
package com.intellij.openapi.ui.popup.util;

import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.PopupStep;

import javax.swing.Icon;
import java.util.List;

public class BaseListPopupStep<T> implements ListPopupStep<T> {
  private final String myTitle;
  private final List<T> myValues;

  public BaseListPopupStep(String title, List<? extends T> values) {
    myTitle = title;
    myValues = List.copyOf(values);
  }

  public String getTitle() {
    return myTitle;
  }

  @Override
  public List<T> getValues() {
    return myValues;
  }

  public PopupStep onChosen(T selectedValue, boolean finalChoice) {
    return FINAL_CHOICE;
  }

  public Icon getIconFor(T value) {
    return null;
  }

  /** Runs the step's final action (here: at once) and closes the popup. */
  public PopupStep doFinalStep(Runnable runnable) {
    runnable.run();
    return FINAL_CHOICE;
  }

  public String getTextFor(T value) {
    return String.valueOf(value);
  }

  public boolean isSelectable(T value) {
    return true;
  }

  public boolean hasSubstep(T selectedValue) {
    return false;
  }

  public String getIndexedString(T value) {
    return getTextFor(value);
  }

  /** The separator line shown above the value, or null. */
  @Override
  public com.intellij.openapi.ui.popup.ListSeparator getSeparatorAbove(T value) {
    return null;
  }
}
