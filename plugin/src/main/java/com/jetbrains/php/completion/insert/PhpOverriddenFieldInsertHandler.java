package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

/**
 * Completes the redeclaration of a parent's field or constant: after the name it adds the
 * parent's default value, if any, and the closing semicolon.
 */
public class PhpOverriddenFieldInsertHandler implements InsertHandler<LookupElement> {
  private static final PhpOverriddenFieldInsertHandler INSTANCE = new PhpOverriddenFieldInsertHandler();

  protected PhpOverriddenFieldInsertHandler() {
  }

  public static PhpOverriddenFieldInsertHandler getInstance() {
    return INSTANCE;
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement lookupElement) {
    if (!(lookupElement.getObject() instanceof Field field) || !field.isValid()) {
      return;
    }
    PsiElement defaultValue = field.getDefaultValue();
    PhpInsertHandlerUtil.insertStringAtCaret(context.getEditor(), (defaultValue != null ? " = " + defaultValue.getText() : "") + ";");
  }
}
