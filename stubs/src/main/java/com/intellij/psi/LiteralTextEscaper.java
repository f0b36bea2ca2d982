// Stand-in for the IDE platform's LiteralTextEscaper: maps the text of a literal to its decoded value and back.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;

public abstract class LiteralTextEscaper<T extends PsiLanguageInjectionHost> {
  protected final T myHost;

  protected LiteralTextEscaper(T host) {
    myHost = host;
  }

  public abstract boolean decode(TextRange rangeInsideHost, StringBuilder outChars);

  public abstract int getOffsetInHost(int offsetInDecoded, TextRange rangeInsideHost);

  public TextRange getRelevantTextRange() {
    return TextRange.from(0, myHost.getTextLength());
  }

  public abstract boolean isOneLine();

  /** An escaper for hosts whose text is the injected text as it stands. */
  public static <T extends PsiLanguageInjectionHost> LiteralTextEscaper<T> createSimple(T host) {
    return new LiteralTextEscaper<>(host) {
      @Override
      public boolean decode(TextRange rangeInsideHost, StringBuilder outChars) {
        outChars.append(rangeInsideHost.substring(myHost.getText()));
        return true;
      }

      @Override
      public int getOffsetInHost(int offsetInDecoded, TextRange rangeInsideHost) {
        int offset = rangeInsideHost.getStartOffset() + offsetInDecoded;
        return offset <= rangeInsideHost.getEndOffset() ? offset : -1;
      }

      @Override
      public boolean isOneLine() {
        return false;
      }
    };
  }
}
