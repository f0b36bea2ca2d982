package com.jetbrains.php.composer.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.openapi.util.Pair;
import java.util.List;

/**
 * Composer could not be started; the message comes in pieces, each optionally linked (e.g. to the
 * Composer settings). The plain message is the pieces' text joined.
 */
public class ComposerExecutionException extends ExecutionException {
  public ComposerExecutionException(List<? extends Pair<String, ? extends HyperlinkInfo>> message) {
    super(join(message));
  }

  private static String join(List<? extends Pair<String, ? extends HyperlinkInfo>> message) {
    StringBuilder text = new StringBuilder();
    for (Pair<String, ? extends HyperlinkInfo> part : message) {
      text.append(part.getFirst());
    }
    return text.toString();
  }
}
