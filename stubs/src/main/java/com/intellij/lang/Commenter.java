// Stand-in for the IDE platform's Commenter: the comment markers of a language, used to comment out lines and blocks.
package com.intellij.lang;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface Commenter {
  @Nullable String getLineCommentPrefix();

  /** Every prefix a line comment may start with; by default the one line comment prefix. */
  default List<String> getLineCommentPrefixes() {
    String prefix = getLineCommentPrefix();
    return prefix == null ? Collections.emptyList() : Collections.singletonList(prefix);
  }

  @Nullable String getBlockCommentPrefix();

  @Nullable String getBlockCommentSuffix();

  @Nullable String getCommentedBlockCommentPrefix();

  @Nullable String getCommentedBlockCommentSuffix();
}
