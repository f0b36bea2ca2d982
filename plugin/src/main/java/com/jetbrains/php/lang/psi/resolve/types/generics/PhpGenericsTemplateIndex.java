package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reads what the generics support takes from doc comments.
 */
public final class PhpGenericsTemplateIndex {
  private PhpGenericsTemplateIndex() {
  }

  /**
   * The @param tags of the comment in the order written (a constructor's tags, whose positions are matched with the
   * class's templates).
   */
  public static @NotNull List<PhpDocParamTag> getParamTags(@NotNull PhpDocComment comment) {
    return new ArrayList<>(comment.getParamTags());
  }
}
