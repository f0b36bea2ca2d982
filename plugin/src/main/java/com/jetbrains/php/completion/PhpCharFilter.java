/*
 * Closes the completion popup in PHP files when certain characters are typed, but only during
 * automatic-popup completion.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionProcess;
import com.intellij.codeInsight.completion.CompletionService;
import com.intellij.codeInsight.lookup.CharFilter;
import com.intellij.codeInsight.lookup.Lookup;
import com.jetbrains.php.lang.PhpLanguage;

public class PhpCharFilter extends CharFilter {
  @Override
  public Result acceptChar(char c, int prefixLength, Lookup lookup) {
    if (lookup.getPsiFile().getLanguage() != PhpLanguage.INSTANCE) {
      // Null gives no verdict, leaving the character to other filters.
      return null;
    }
    final CompletionProcess completion = CompletionService.getCompletionService().getCurrentCompletion();
    // Explicitly invoked completion keeps the lookup open for these characters.
    if (completion != null && completion.isAutopopupCompletion()) {
      if (c == '.') {
        return Result.HIDE_LOOKUP;
      }
      // Typing a separator, an opening parenthesis, a space, a colon or "=" ends an automatic
      // popup instead of selecting an item.
      if (c == ',' || c == ';' || c == '(' || c == ' ' || c == ':' || c == '=') {
        return Result.HIDE_LOOKUP;
      }
    }

    return null;
  }
}
