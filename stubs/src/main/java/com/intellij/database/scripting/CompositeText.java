// Stand-in for the database plug-in's CompositeText: script text made of fragments of several kinds.
package com.intellij.database.scripting;

import java.util.List;

public interface CompositeText {
  enum Kind { PLAIN_TEXT, ORIGINAL_TEXT, SQL_DELIMITER }

  final class Fragment {
    public final String text;
    public final Kind kind;

    public Fragment(String text, Kind kind) {
      this.text = text;
      this.kind = kind;
    }

    public Kind getKind() {
      return kind;
    }

    public String getText() {
      return text;
    }
  }

  List<Fragment> getFragments();

  default Fragment first(Kind kind) {
    for (Fragment f : getFragments()) {
      if (f.kind == kind) return f;
    }
    return null;
  }

  default String getText() {
    StringBuilder b = new StringBuilder();
    for (Fragment f : getFragments()) b.append(f.text);
    return b.toString();
  }

  /** The whole text. */
  default String getContent() {
    return getText();
  }
}
