/*
 * Completes PHP control keywords by delegating to one of two shared ParenthesesInsertHandler
 * instances. The choice between them comes from the project's PHP common code style setting for a
 * space before parentheses, read for the keyword this handler was built with. Keywords without a
 * matching setting get no extra insertion. After delegation the document is committed.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.util.ParenthesesInsertHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpKeywordInsertHandler implements InsertHandler<LookupElement> {
  /**
   * These two handlers differ only in the second argument, which is the space-before-parentheses
   * flag, so each inserts either "if (" or "if(" style parentheses.
   */
  private static final InsertHandler<LookupElement> SPACE_BEFORE = (InsertHandler<LookupElement>)ParenthesesInsertHandler.getInstance(true, true, false, true, false);
  private static final InsertHandler<LookupElement> NO_SPACE_BEFORE = (InsertHandler<LookupElement>)ParenthesesInsertHandler.getInstance(true, false, false, true, false);
  /**
   * The token type passed in decides which code style flag is read on every insert.
   */
  private final IElementType keyword;

  public PhpKeywordInsertHandler(@NotNull IElementType keyword) {
    this.keyword = keyword;
  }

  @Override
  public void handleInsert(InsertionContext context, LookupElement item) {
    Project project = context.getProject();
    CommonCodeStyleSettings settings = CodeStyleSettingsManager.getSettings(project).getCommonSettings(PhpLanguage.INSTANCE);
    InsertHandler<LookupElement> delegate = getInsertHandler(settings);
    // A null delegate means this keyword has no parentheses setting, so nothing is inserted and no
    // commit happens.
    if (delegate != null) {
      try {
        delegate.handleInsert(context, item);
      }
      finally {
        // Runs in finally so the PSI is brought in line with the edited document even if the
        // delegate throws.
        PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());
      }
    }
  }

  @Nullable
  private InsertHandler<LookupElement> getInsertHandler(@NotNull CommonCodeStyleSettings settings) {
    // if and elseif share SPACE_BEFORE_IF_PARENTHESES, while has its own flag, for and foreach
    // both read SPACE_BEFORE_FOR_PARENTHESES, and switch and catch each have their own flag. Any
    // other keyword returns null, so a kwFOREACH handler follows the "for" style setting.
    if (this.keyword != PhpTokenTypes.kwIF && this.keyword != PhpTokenTypes.kwELSEIF) {
      if (this.keyword == PhpTokenTypes.kwWHILE) {
        return getInsertHandler(settings.SPACE_BEFORE_WHILE_PARENTHESES);
      } else if (this.keyword == PhpTokenTypes.kwFOR || this.keyword == PhpTokenTypes.kwFOREACH) {
        return getInsertHandler(settings.SPACE_BEFORE_FOR_PARENTHESES);
      } else if (this.keyword == PhpTokenTypes.kwSWITCH) {
        return getInsertHandler(settings.SPACE_BEFORE_SWITCH_PARENTHESES);
      } else if (this.keyword == PhpTokenTypes.kwCATCH) {
        return getInsertHandler(settings.SPACE_BEFORE_CATCH_PARENTHESES);
    } else {
      return null;
    }
  } else {
    return getInsertHandler(settings.SPACE_BEFORE_IF_PARENTHESES);
  }
  }

  @NotNull
  private static InsertHandler<LookupElement> getInsertHandler(boolean spaceBeforeParentheses) {
    InsertHandler<LookupElement> handler = spaceBeforeParentheses ? SPACE_BEFORE : NO_SPACE_BEFORE;
    return handler;
  }

  public String toString() {
    return "PhpKeywordInsertHandler{keyword=" + this.keyword + '}';
  }
}
