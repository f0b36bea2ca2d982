// Stand-in for the IDE platform's LRUPopupBuilder: builds a popup to pick a value, recent choices first; nothing is shown here.
package com.intellij.ide.scratch;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.ListPopup;

import javax.swing.Icon;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public class LRUPopupBuilder<T> {
  private final String myTitle;
  private final List<T> myValues = new ArrayList<>();
  private Comparator<? super T> myComparator;
  private Consumer<? super T> myOnChosen;

  private LRUPopupBuilder(String title) {
    myTitle = title;
  }

  public static LRUPopupBuilder<Language> languagePopupBuilder(Project project, String title) {
    return new LRUPopupBuilder<>(title);
  }

  public LRUPopupBuilder<T> withComparator(Comparator<? super T> comparator) {
    myComparator = comparator;
    return this;
  }

  public LRUPopupBuilder<T> forValues(Iterable<? extends T> values) {
    for (T v : values) myValues.add(v);
    return this;
  }

  public LRUPopupBuilder<T> withExtra(T extra, String text, Icon icon) {
    myValues.add(extra);
    return this;
  }

  public LRUPopupBuilder<T> onChosen(Consumer<? super T> onChosen) {
    myOnChosen = onChosen;
    return this;
  }

  public ListPopup buildPopup() {
    return new ListPopup() {
      public void showUnderneathOf(Component component) {
      }
    };
  }
}
