// Stand-in for the IDE platform's DfaAssistBase: shows data-flow hints in the editor while debugging (here: keeps the last result).
package com.intellij.xdebugger.impl.dfaassist;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

public abstract class DfaAssistBase implements Disposable {
  protected final Project myProject;
  protected volatile AssistMode myMode = AssistMode.NONE;
  private volatile DfaResult myShown = DfaResult.EMPTY;

  protected DfaAssistBase(Project project) {
    myProject = project;
  }

  public enum AssistMode {
    NONE, INLAYS, GRAY_OUT, BOTH;

    public boolean displayInlays() {
      return this == INLAYS || this == BOTH;
    }

    public boolean displayGrayOut() {
      return this == GRAY_OUT || this == BOTH;
    }
  }

  protected void displayInlays(DfaResult result) {
    myShown = result;
  }

  protected void cleanUp() {
    myShown = DfaResult.EMPTY;
  }

  @Override
  public void dispose() {
    cleanUp();
  }
}
