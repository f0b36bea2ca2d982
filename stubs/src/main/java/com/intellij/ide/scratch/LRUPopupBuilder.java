// Stand-in for the IDE platform's LRUPopupBuilder: builds a popup to pick a value, recent choices first. As the host answers
// dialogs with what they propose, the popup is answered with its first value (in the comparator's order, the extras after),
// or the one named by what the user typed (DialogWrapper), and prints what was chosen; a typed text that names no value leaves
// nothing to choose, as the popup filtered by it shows no value.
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
  private final List<T> myExtras = new ArrayList<>();
  private final List<String> myExtraTexts = new ArrayList<>();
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
    myExtras.add(extra);
    myExtraTexts.add(text);
    return this;
  }

  public LRUPopupBuilder<T> onChosen(Consumer<? super T> onChosen) {
    myOnChosen = onChosen;
    return this;
  }

  public ListPopup buildPopup() {
    List<T> values = new ArrayList<>(myValues);
    if (myComparator != null) values.sort(myComparator);
    List<String> names = new ArrayList<>();
    for (T value : values) names.add(value instanceof Language language ? language.getDisplayName() : String.valueOf(value));
    values.addAll(myExtras);
    names.addAll(myExtraTexts);
    return new ListPopup() {
      public void showUnderneathOf(Component component) {
        String typed = com.intellij.openapi.ui.DialogWrapper.typedByUser;
        int chosen = typed == null ? 0 : names.indexOf(typed);
        if (values.isEmpty()) return;
        if (chosen < 0) {
          System.out.println(myTitle + ": no item matches '" + typed + "'");
          return;
        }
        System.out.println(myTitle + ": " + names.get(chosen));
        if (myOnChosen != null) myOnChosen.accept(values.get(chosen));
      }

      public void showInBestPositionFor(com.intellij.openapi.actionSystem.DataContext dataContext) {
        showUnderneathOf(null);
      }
    };
  }
}
