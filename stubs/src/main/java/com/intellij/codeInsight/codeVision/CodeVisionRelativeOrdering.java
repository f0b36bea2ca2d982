// Stand-in for the IDE platform's CodeVisionRelativeOrdering: where a code vision hint stands relative to another one.
package com.intellij.codeInsight.codeVision;

public abstract class CodeVisionRelativeOrdering {
  public static final class CodeVisionRelativeOrderingBefore extends CodeVisionRelativeOrdering {
    private final String myId;

    public CodeVisionRelativeOrderingBefore(String id) {
      myId = id;
    }

    public String getId() {
      return myId;
    }
  }

  public static final class CodeVisionRelativeOrderingAfter extends CodeVisionRelativeOrdering {
    private final String myId;

    public CodeVisionRelativeOrderingAfter(String id) {
      myId = id;
    }

    public String getId() {
      return myId;
    }
  }
}
