// Stand-in for the IDE platform's MessageDialogBuilder: asks a question in a dialog (here: no dialog, the answer is no).
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

public final class MessageDialogBuilder {
  private MessageDialogBuilder() {
  }

  public static YesNo yesNo(String title, String message) {
    return new YesNo();
  }

  public static OkCancel okCancel(String title, String message) {
    return new OkCancel();
  }

  /** An OK/Cancel question; no dialog is shown here, so the answer is Cancel. */
  public static final class OkCancel {
    public OkCancel yesText(String text) {
      return this;
    }

    public OkCancel noText(String text) {
      return this;
    }

    public OkCancel icon(javax.swing.Icon icon) {
      return this;
    }

    public boolean ask(Project project) {
      return false;
    }
  }

  public static final class YesNo {
    public YesNo doNotAsk(DoNotAskOption option) {
      return this;
    }

    public YesNo noText(String text) {
      return this;
    }

    public boolean ask(Project project) {
      return false;
    }
  }
}
