package com.jetbrains.php.actions.copyPaste;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * Drops the open tag at the start and the close tag at the end of PHP code pasted into PHP code,
 * so the pasted code does not leave and re-enter PHP mode.
 */
public final class PhpOpenCloseTagsRemoveProcessor {
  private PhpOpenCloseTagsRemoveProcessor() {
  }

  @NotNull
  public static String removeOpenAndCloseTags(@NotNull Project project, @NotNull String text) {
    String result = text.strip();
    if (result.startsWith("<?php")) {
      result = result.substring("<?php".length());
    }
    else {
      return text;
    }
    if (result.endsWith("?>")) {
      result = result.substring(0, result.length() - "?>".length());
    }
    return result.strip();
  }
}
