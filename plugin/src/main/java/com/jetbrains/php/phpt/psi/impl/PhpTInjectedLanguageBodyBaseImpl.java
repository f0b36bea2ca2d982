/*
 * Base PSI element that lets another language be injected into a section body. It reports itself
 * as always valid and delegates text edits to the registered element manipulator. Its escaper maps
 * decoded text to host text one to one, and reference providers are queried for references.
 */
package com.jetbrains.php.phpt.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.LiteralTextEscaper;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;

import org.jetbrains.annotations.NotNull;

public class PhpTInjectedLanguageBodyBaseImpl extends ASTWrapperPsiElement implements PsiLanguageInjectionHost {
  public PhpTInjectedLanguageBodyBaseImpl(ASTNode node) {
    super(node);
  }

  /**
   * The host accepts injection unconditionally, whatever its content.
   */
  public boolean isValidHost() {
    return true;
  }

  @Override
  public PsiLanguageInjectionHost updateText(@NotNull String text) {
    // The edit is delegated to the manipulator registered for this element, which replaces the
    // content and returns the updated host.
    return ElementManipulators.handleContentChange(this, text);
  }

  // The host text is passed through verbatim, without any unescaping.
  @NotNull
  @Override
  public LiteralTextEscaper<? extends PsiLanguageInjectionHost> createLiteralTextEscaper() {
    return new LiteralTextEscaper<PsiLanguageInjectionHost>(this) {
      @Override
      public boolean decode(@NotNull TextRange rangeInsideHost, @NotNull StringBuilder outChars) {
        // The decoded text is exactly the host text inside the range, so decoding cannot fail.
        outChars.append(rangeInsideHost.substring(myHost.getText()));
        return true;
      }

      @Override
      public int getOffsetInHost(int offsetInDecoded, @NotNull TextRange rangeInsideHost) {
        // Offsets map one to one: for a range starting at 10, decoded offset 3 maps to host offset
        // 13.
        return rangeInsideHost.getStartOffset() + offsetInDecoded;
      }

      @Override
      public boolean isOneLine() {
        // Returning false allows injected fragments to span several lines.
        return false;
      }
    };
  }

  @NotNull
  @Override
  public PsiReference[] getReferences() {
    // References come only from providers registered in the platform registry for this element.
    return ReferenceProvidersRegistry.getReferencesFromProviders(this);
  }
}
