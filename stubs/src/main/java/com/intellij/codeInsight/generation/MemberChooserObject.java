// Stand-in for the IDE platform's MemberChooserObject: one entry of the member chooser dialog.
package com.intellij.codeInsight.generation;

import org.jetbrains.annotations.NotNull;

public interface MemberChooserObject {
  @NotNull String getText();
}
