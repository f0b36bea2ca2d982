// Stand-in for the IDE platform's ArrangementSectionDetector: finds section-marker comments during a parse.
package com.intellij.psi.codeStyle.arrangement;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArrangementSectionDetector {
  private final Consumer<SectionEntryTemplate> myConsumer;

  public ArrangementSectionDetector(@Nullable Document document, @NotNull ArrangementSettings settings,
                                    @NotNull Consumer<SectionEntryTemplate> consumer) {
    myConsumer = consumer;
  }

  /**
   * Whether the comment opens or closes a section; the found section goes to the consumer. The stand-in's settings
   * carry no section rules, so no comment is one.
   */
  public boolean processComment(@NotNull PsiComment comment) {
    return false;
  }

  /** A found section comment: its element, range, start/end token and text. */
  public static class SectionEntryTemplate {
    private final PsiElement myElement;
    private final ArrangementSettingsToken myToken;
    private final TextRange myTextRange;
    private final String myText;

    public SectionEntryTemplate(@NotNull PsiElement element, @NotNull ArrangementSettingsToken token, @NotNull TextRange range,
                                @NotNull String text) {
      myElement = element;
      myToken = token;
      myTextRange = range;
      myText = text;
    }

    public PsiElement getElement() {
      return myElement;
    }

    public ArrangementSettingsToken getToken() {
      return myToken;
    }

    public TextRange getTextRange() {
      return myTextRange;
    }

    public String getText() {
      return myText;
    }
  }
}
