// Stand-in for the IDE platform's ComboBoxVisibilityPanel: a visibility chooser over given options; the first is chosen until set.
package com.intellij.refactoring.ui;

public class ComboBoxVisibilityPanel<V> extends VisibilityPanelBase<V> {
  private final V[] myOptions;
  private V myVisibility;

  public ComboBoxVisibilityPanel(V[] options, String[] presentableNames) {
    myOptions = options;
    myVisibility = options.length > 0 ? options[0] : null;
  }

  @Override
  public V getVisibility() {
    return myVisibility;
  }

  @Override
  public void setVisibility(V visibility) {
    for (V option : myOptions) {
      if (option.equals(visibility)) {
        myVisibility = option;
      }
    }
  }
}
