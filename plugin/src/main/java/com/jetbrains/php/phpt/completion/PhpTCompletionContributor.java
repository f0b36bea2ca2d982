/*
 * Offers the PHPT section headers as basic completion at any position. This happens only inside a
 * PHPT file or inside code injected into a PHPT section body. The text from the start of the
 * caret's line is used as the prefix, so a header is matched against everything typed on that
 * line. Each header is offered from the lexer's shared keyword map, and choosing one runs the
 * keyword insert handler.
 */
package com.jetbrains.php.phpt.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.phpt.PhpTFileImpl;
import com.jetbrains.php.phpt.lexer.PhpTLexer;
import com.jetbrains.php.phpt.psi.PhpTInjectedBody;

import org.jetbrains.annotations.NotNull;

public class PhpTCompletionContributor extends CompletionContributor {

  public PhpTCompletionContributor() {
    extend(
      CompletionType.BASIC,
      PlatformPatterns.psiElement(),
      new PhpTKeywordCompletionProvider());
  }

  /**
   * Registered for every PSI element, so this provider does its own filtering by file type and
   * injection host before it adds anything.
   */
  static class PhpTKeywordCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull final CompletionParameters parameters,
                                  @NotNull final ProcessingContext context,
                                  @NotNull final CompletionResultSet result) {
      final PsiElement position = parameters.getPosition();
      final Document document = parameters.getEditor().getDocument();
      final int offset = parameters.getOffset();
      // For example, if the line holds "--EXP" with the caret after it, the prefix is "--EXP".
      // That prefix matches "--EXPECT--", "--EXPECTF--", "--EXPECT_EXTERNAL--" and the other
      // EXPECT headers. Any indentation before the dashes becomes part of the prefix too.
      int startLineNumber = document.getLineNumber(offset);
      //the text from the line start to the caret is the typed prefix, as a section keyword starts its line
      final CompletionResultSet lineResult =
        result.withPrefixMatcher(document.getText(TextRange.create(document.getLineStartOffset(startLineNumber), offset)));

      // The first test covers PHPT files themselves. The second covers PHP or INI code injected
      // into a section body, where the completion position's file is the injected fragment rather
      // than the PHPT file.
      if (!(position.getContainingFile() instanceof PhpTFileImpl) &&
          !(InjectedLanguageManager.getInstance(parameters.getEditor().getProject()).getInjectionHost(position)
           instanceof PhpTInjectedBody)) {
        //disable autocomplete for another file types and injections 
        return;
      }
      // Every key of the map is offered, and the result set's prefix matcher then narrows them to
      // the ones that match the line text.
      lineResult.addAllElements(ContainerUtil.map(PhpTLexer.getKeywordMap().keySet(), PhpTKeywordCompletionProvider::createKeywordLookupElement));
    }

    @NotNull
    private static LookupElement createKeywordLookupElement(final String key) {
      // Case-insensitive matching lets "--expect" still find "--EXPECT--"; the inserted text stays
      // in the map key's case.
      final LookupElementBuilder lookupElement =
        LookupElementBuilder.create(key).bold().withCaseSensitivity(false).withInsertHandler(PhpTKeywordInsertHandler.INSTANCE);
      return lookupElement;
    }
  }
}
