package com.jetbrains.smarty.lang.injection;

import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.util.ProcessingContext;
import com.jetbrains.smarty.lang.psi.SmartyTag;

import org.jetbrains.annotations.NotNull;

/**
 * Patterns that user injections into Smarty tags are written with.
 */
public class SmartyPatterns extends PlatformPatterns {
  /** A Smarty tag of the given function name, e.g. "literal". */
  public static PsiElementPattern.Capture<SmartyTag> smartyTag(@NotNull final String tagName) {
    return psiElement(SmartyTag.class).with(new PatternCondition<SmartyTag>("smartyTag") {
      @Override
      public boolean accepts(@NotNull SmartyTag tag, ProcessingContext context) {
        return tagName.equals(tag.getName());
      }
    });
  }
}
