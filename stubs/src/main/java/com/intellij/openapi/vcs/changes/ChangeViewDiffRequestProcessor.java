// Stand-in for the IDE platform's ChangeViewDiffRequestProcessor: shows the diff of the change selected in a view.
package com.intellij.openapi.vcs.changes;

import com.intellij.diff.impl.DiffRequestProcessor;

public abstract class ChangeViewDiffRequestProcessor extends DiffRequestProcessor {
  public interface Wrapper {
    String getPresentableName();
  }
}
