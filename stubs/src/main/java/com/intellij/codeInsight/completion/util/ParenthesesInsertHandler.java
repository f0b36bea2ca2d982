// Stand-in for the IDE platform's ParenthesesInsertHandler: after a chosen item it inserts "()" and puts the caret inside (or after, with no parameters).
package com.intellij.codeInsight.completion.util;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Document;
import org.jetbrains.annotations.NotNull;

public class ParenthesesInsertHandler<T extends LookupElement> implements InsertHandler<T> {
  public static final ParenthesesInsertHandler<LookupElement> WITH_PARAMETERS = new ParenthesesInsertHandler<>(true, false, false, true, false);
  public static final ParenthesesInsertHandler<LookupElement> NO_PARAMETERS = new ParenthesesInsertHandler<>(false, false, false, true, false);

  private final boolean myHasParameters;
  private final boolean mySpaceBeforeParentheses;
  private final boolean mySpaceBetweenParentheses;
  private final boolean myInsertRightParenthesis;
  private final boolean myAllowParametersOnNextLine;

  protected ParenthesesInsertHandler(boolean hasParameters, boolean spaceBeforeParentheses, boolean spaceBetweenParentheses,
                                     boolean insertRightParenthesis, boolean allowParametersOnNextLine) {
    myHasParameters = hasParameters;
    mySpaceBeforeParentheses = spaceBeforeParentheses;
    mySpaceBetweenParentheses = spaceBetweenParentheses;
    myInsertRightParenthesis = insertRightParenthesis;
    myAllowParametersOnNextLine = allowParametersOnNextLine;
  }

  public static <T extends LookupElement> ParenthesesInsertHandler<T> getInstance(boolean hasParameters, boolean spaceBeforeParentheses,
                                                                                 boolean spaceBetweenParentheses, boolean insertRightParenthesis,
                                                                                 boolean allowParametersOnNextLine) {
    return new ParenthesesInsertHandler<>(hasParameters, spaceBeforeParentheses, spaceBetweenParentheses, insertRightParenthesis,
                                          allowParametersOnNextLine);
  }

  public static <T extends LookupElement> ParenthesesInsertHandler<T> getInstance(boolean hasParameters) {
    return getInstance(hasParameters, false, false, true, false);
  }

  /** Inserts the parentheses at the item's end; the caret goes between them when there are parameters. */
  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull T item) {
    Document document = context.getDocument();
    int offset = context.getTailOffset();
    String open = (mySpaceBeforeParentheses ? " (" : "(") + (mySpaceBetweenParentheses ? " " : "");
    String close = myInsertRightParenthesis ? (mySpaceBetweenParentheses ? " )" : ")") : "";
    // Always inserts new parentheses. The platform's handler first looks for a '(' already after
    // the item and moves past it, also on the next line when allowParametersOnNextLine is set;
    // here that flag is never read.
    document.insertString(offset, open + close);
    int caret = offset + (myHasParameters ? open.length() : open.length() + close.length());
    context.getEditor().getCaretModel().moveToOffset(caret);
  }
}
