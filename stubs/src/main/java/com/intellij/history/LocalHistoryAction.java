// Stand-in for the IDE platform's LocalHistoryAction: a span of changes recorded under one name (nothing is recorded here).
package com.intellij.history;

public interface LocalHistoryAction {
  LocalHistoryAction NULL = () -> {
  };

  void finish();
}
