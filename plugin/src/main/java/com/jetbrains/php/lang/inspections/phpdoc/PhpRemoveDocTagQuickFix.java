package com.jetbrains.php.lang.inspections.phpdoc;

import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;

import org.jetbrains.annotations.NotNull;

/**
 * Removes a tag from its doc comment.
 */
public final class PhpRemoveDocTagQuickFix {
  private PhpRemoveDocTagQuickFix() {
  }

  public static void remove(@NotNull PhpDocTag tag) {
    tag.delete();
  }
}
