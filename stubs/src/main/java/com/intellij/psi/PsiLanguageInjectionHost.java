// Stand-in for the IDE platform's PsiLanguageInjectionHost: an element (such as a string literal) that may hold code of another language.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;

import java.util.List;

public interface PsiLanguageInjectionHost extends com.intellij.model.psi.PsiExternalReferenceHost {
  boolean isValidHost();

  PsiLanguageInjectionHost updateText(String text);

  LiteralTextEscaper<? extends PsiLanguageInjectionHost> createLiteralTextEscaper();

  /** One piece of injected text: where it sits in the host and the text put before and after it. */
  interface Shred {
    TextRange getHostRangeMarker();

    TextRange getRange();

    String getPrefix();

    String getSuffix();
  }

  /** Visits an injected file with the pieces of host text it is made of. */
  interface InjectedPsiVisitor {
    void visit(PsiFile injectedPsi, List<Shred> places);
  }
}
