// Stand-in for the database plug-in's SimpleCompositeText: a CompositeText of one fragment.
package com.intellij.database.scripting;

import java.util.List;

public class SimpleCompositeText implements CompositeText {
  private final List<Fragment> myFragments;

  public SimpleCompositeText(String text, Kind kind) {
    myFragments = List.of(new Fragment(text, kind));
  }

  @Override
  public List<Fragment> getFragments() {
    return myFragments;
  }
}
