/*
 * Completes control keywords and closures by adding parentheses with the spacing that the project
 * code style requires for that keyword. The insertion is delegated to one of two shared
 * parenthesis handlers, and the document is committed afterwards. Keywords that are not mapped get
 * no delegate, so nothing is inserted and nothing is committed.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.util.ParenthesesInsertHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpKeywordInsertHandler implements InsertHandler<LookupElement> {
  /**
   * Both shared handlers are built with the same arguments except the second one, which selects
   * whether a space goes before the parenthesis.
   */
  private static final InsertHandler<LookupElement> SPACE_BEFORE =
    ParenthesesInsertHandler.getInstance(true, true, false, true, false);
  private static final InsertHandler<LookupElement> NO_SPACE_BEFORE =
    ParenthesesInsertHandler.getInstance(true, false, false, true, false);
  /**
   * The keyword is matched by identity against the PhpTokenTypes constants.
   */
  private final IElementType keyword;

  public PhpKeywordInsertHandler(@NotNull IElementType keyword) {
    this.keyword = keyword;
  }

  @Override
  public void handleInsert(InsertionContext context, LookupElement item) {
    Project project = context.getProject();
    InsertHandler<LookupElement> delegate = getInsertHandler(CodeStyleSettingsManager.getSettings(project));
    if (delegate != null) {
      try {
        delegate.handleInsert(context, item);
      }
      finally {
        // The commit runs even if the delegate throws, so the PSI stays in line with whatever text
        // was inserted.
        PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());
      }
    }
  }

  @Nullable
  private InsertHandler<LookupElement> getInsertHandler(@NotNull CodeStyleSettings settings) {
    CommonCodeStyleSettings commonSettings = settings.getCommonSettings(PhpLanguage.INSTANCE);
    PhpCodeStyleSettings customSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    // if and elseif share one setting, as do for and foreach below.
    if (keyword == PhpTokenTypes.kwIF || keyword == PhpTokenTypes.kwELSEIF) {
      return getInsertHandler(commonSettings.SPACE_BEFORE_IF_PARENTHESES);
    }
    if (keyword == PhpTokenTypes.kwWHILE) {
      return getInsertHandler(commonSettings.SPACE_BEFORE_WHILE_PARENTHESES);
    }
    if (keyword == PhpTokenTypes.kwFOR || keyword == PhpTokenTypes.kwFOREACH) {
      return getInsertHandler(commonSettings.SPACE_BEFORE_FOR_PARENTHESES);
    }
    if (keyword == PhpTokenTypes.kwSWITCH) {
      return getInsertHandler(commonSettings.SPACE_BEFORE_SWITCH_PARENTHESES);
    }
    if (keyword == PhpTokenTypes.kwCATCH) {
      return getInsertHandler(commonSettings.SPACE_BEFORE_CATCH_PARENTHESES);
    }
    // Closures use the PHP-specific custom setting rather than a common one.
    if (keyword == PhpTokenTypes.kwFUNCTION) {
      return getInsertHandler(customSettings.SPACE_BEFORE_CLOSURE_LEFT_PARENTHESIS);
    }
    // use always gets a space, whatever the code style says.
    if (keyword == PhpTokenTypes.kwUSE) { // anonymous closure
      return getInsertHandler(true);
    }
    return null;
  }

  @NotNull
  private static InsertHandler<LookupElement> getInsertHandler(boolean spaceBeforeParentheses) {
    // Picks one of the two prebuilt handlers, so no new handler objects are created per insertion.
    InsertHandler handler = spaceBeforeParentheses ? SPACE_BEFORE : NO_SPACE_BEFORE;
    return handler;
  }

  @Override
  public String toString() {
    return "PhpKeywordInsertHandler{" +
           "keyword=" + keyword +
           '}';
  }
}
