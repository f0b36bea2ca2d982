package com.jetbrains.php.blade.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.LiteralTextEscaper;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.impl.source.tree.LeafElement;

import org.jetbrains.annotations.NotNull;

/**
 * A Blade element that hosts injected PHP: its translatable parts are wrapped into PHP by their
 * injection infos (see BladeInjector). Edits of the injected PHP go back into the content leaf.
 */
public class BladePsiLanguageInjectionHost extends BladeTranslatableElementImpl implements PsiLanguageInjectionHost {
  private final boolean myValidHost;

  public BladePsiLanguageInjectionHost(@NotNull ASTNode node, boolean validHost) {
    super(node);
    myValidHost = validHost;
  }

  @Override
  public boolean isValidHost() {
    return myValidHost;
  }

  @Override
  public PsiLanguageInjectionHost updateText(@NotNull String text) {
    ASTNode content = getNode().getFirstChildNode();
    while (content != null && !(content instanceof LeafElement)) {
      content = content.getTreeNext();
    }
    if (content != null) {
      ((LeafElement)content).replaceWithText(text);
    }
    return this;
  }

  @Override
  public @NotNull LiteralTextEscaper<? extends PsiLanguageInjectionHost> createLiteralTextEscaper() {
    return LiteralTextEscaper.createSimple(this);
  }

  @Override
  public String toString() {
    return "BladeInjectionHost(" + getNode().getElementType() + ")";
  }
}
