/*
 * Provides basic completion inside Twig. When the caret is on a tag name it offers tag keywords;
 * when the previous token is a filter token it offers built-in filter names. Lookup items are
 * built once in a static initializer from two string arrays. Each case ends with stopHere so that
 * other contributors add nothing further.
 */
package com.jetbrains.twig.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.ProcessingContext;
import com.jetbrains.twig.TwigLanguage;
import com.jetbrains.twig.TwigTokenTypes;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TwigCompletionContributor extends CompletionContributor {
  private static final String[] KEYWORDS = new String[]{
    "for", "endfor",
    "if", "else", "endif",
    "macro", "endmacro",
    "filter", "endfilter",
    "extends",
    "include",
    "block", "endblock",
    "import",
    "set",
    "spaceless", "endspaceless",
    "raw", "endraw",
    "autoescape", "endautoescape"
  };

  private static final String[] BUILT_IN_FILTERS = new String[] {
    "date", "format", "replace", "url_encode", "json_encode", "title", "capitalize", "upper", "lower", "striptags",
    "join", "reverse", "length", "sort", "default", "keys", "escape", "raw", "merge"
  };

  /**
   * Filled once by the static block below and only read afterwards, so every completion call
   * shares the same builders.
   */
  private static final List<LookupElementBuilder> KEYWORD_LOOKUPS = new ArrayList<LookupElementBuilder>();
  private static final List<LookupElementBuilder> BUILT_IN_FILTER_LOOKUPS = new ArrayList<LookupElementBuilder>();

  static {
    for (String keyword : KEYWORDS) {
      KEYWORD_LOOKUPS.add(LookupElementBuilder.create(keyword));
    }

    for (String filter : BUILT_IN_FILTERS) {
      BUILT_IN_FILTER_LOOKUPS.add(LookupElementBuilder.create(filter));
    }
  }

  public TwigCompletionContributor() {
    // Registers the provider for any element whose parent is in the Twig language.
    extend(
      CompletionType.BASIC,
      PlatformPatterns.psiElement().withParent(PlatformPatterns.psiElement().withLanguage(TwigLanguage.INSTANCE)),
      new TwigKeywordCompletionContributor()
    );
  }

  private static class TwigKeywordCompletionContributor extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters completionParameters,
                                  ProcessingContext processingContext,
                                  @NotNull CompletionResultSet completionResultSet) {
      final PsiElement currElement = completionParameters.getPosition().getOriginalElement();

      if (currElement.getNode().getElementType() == TwigTokenTypes.TAG_NAME) {
        for (LookupElementBuilder builder : KEYWORD_LOOKUPS) {
          completionResultSet.addElement(builder);
        }

        // Return also skips the filter check below.
        completionResultSet.stopHere();
        return;
      }

      PsiElement prevElement = currElement.getPrevSibling();

      // Skips one whitespace sibling, so in "{{ name | up" the identifier's previous sibling is
      // whitespace and the one before it is the filter token.
      if (prevElement != null && prevElement instanceof PsiWhiteSpace) {
        prevElement = prevElement.getPrevSibling();
      }

      // If neither case matches, nothing is added and completion is left to other contributors.
      if (prevElement != null && prevElement.getNode().getElementType() == TwigTokenTypes.FILTER) {
        for (LookupElementBuilder builder : BUILT_IN_FILTER_LOOKUPS) {
          completionResultSet.addElement(builder);
        }

        completionResultSet.stopHere();
      }
    }
  }
}
