package com.jetbrains.php.completion.phpunit;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.jetbrains.php.completion.PhpLookupElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.NotNull;

/**
 * Inserts a class chosen in a PHPUnit {@code @covers} tag by its fully qualified name, which the tag needs because it
 * does not follow the file's imports.
 */
public final class PhpUnitCoversClassInsertHandler implements InsertHandler<PhpLookupElement> {
  public static final PhpUnitCoversClassInsertHandler INSTANCE = new PhpUnitCoversClassInsertHandler();

  private PhpUnitCoversClassInsertHandler() {
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull PhpLookupElement lookupElement) {
    PhpNamedElement namedElement = lookupElement.getNamedElement();
    if (namedElement == null) return;
    String fqn = namedElement.getFQN();
    context.getDocument().replaceString(context.getStartOffset(), context.getTailOffset(), fqn);
    context.getEditor().getCaretModel().moveToOffset(context.getStartOffset() + fqn.length());
  }
}
