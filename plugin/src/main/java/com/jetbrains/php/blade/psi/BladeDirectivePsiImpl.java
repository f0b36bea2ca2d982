/*
 * Represents one parsed Blade directive whose first child is the directive keyword token. That
 * token's element type selects the PHP injection info the directive contributes through
 * BladeInjectionMappingService. It is also what the structural queries (isToBeClosed, closes and
 * the like) hand to BladeDirectiveStructureData. guessQuoteCharacter is a standalone string
 * helper.
 */
package com.jetbrains.php.blade.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.blade.injection.BladeInjectionInfo;
import com.jetbrains.php.blade.injection.BladeInjectionMappingService;
import com.jetbrains.php.blade.parser.BladeCompositeElement;
import com.jetbrains.php.blade.parser.BladeDirectiveStructureData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BladeDirectivePsiImpl extends BladeCompositeElement implements BladePsiDirective, BladeTranslatableElement {
  public BladeDirectivePsiImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable BladeInjectionInfo getInfo() {
    // A closing directive (@endif) and a continuing one without a parameter (@else) add their own PHP; an opening one's PHP
    // comes with its parameter.
    if (isClosing() || isContinuing() && getParameter() == null) {
      return BladeInjectionMappingService.getInstance(getProject()).getInfo(this);
    }
    // A block opened without a parameter (@auth, @guest) adds its PHP around an empty place, as Blade
    // compiles it, so that its closing directive's PHP closes it.
    if (getParameter() == null && isToBeClosed() && !isContinuing()) {
      BladeInjectionInfo info = BladeInjectionMappingService.getInstance(getProject()).getInfo(this);
      // Passes the service's prefix and suffix on unchanged but through the closing-directive
      // factory; a null from the service gives null.
      return info == null ? null : BladeInjectionInfo.createForClosingDirective(info.getPhpPrefix(), info.getPhpSuffix());
    }
    return null;
  }

  @Override
  public IElementType getDirectiveElementType() {
    // Assumes the first child is the keyword token; getName and isVariableProvider read the same
    // child.
    return getFirstChild().getNode().getElementType();
  }

  @Override
  public @Nullable BladePsiDirectiveParameter getParameter() {
    return PsiTreeUtil.getChildOfType(this, BladePsiDirectiveParameter.class);
  }

  @Override
  public String toString() {
    return "BladeDirective (" + getDirectiveElementType() + ")";
  }

  @Override
  public String getName() {
    return getFirstChild().getText();
  }

  /**
   * isToBeClosed and isContinuing also pass this element, so their answer can depend on the
   * instance and not only its type. isContinued and isClosing use the type alone, and continues
   * and closes compare it with the previous directive's type.
   */
  @Override
  public boolean isToBeClosed() {
    return BladeDirectiveStructureData.isToBeClosed(getDirectiveElementType(), this);
  }

  @Override
  public boolean isContinued() {
    return BladeDirectiveStructureData.isContinued(getDirectiveElementType());
  }

  @Override
  public boolean continues(final BladePsiDirective previousDirective) {
    return BladeDirectiveStructureData.continues(getDirectiveElementType(), previousDirective.getDirectiveElementType());
  }

  @Override
  public boolean isContinuing() {
    return BladeDirectiveStructureData.isContinuing(getDirectiveElementType(), this);
  }

  @Override
  public boolean isClosing() {
    return BladeDirectiveStructureData.isClosing(getDirectiveElementType());
  }

  @Override
  public boolean closes(final BladePsiDirective previousDirective) {
    return BladeDirectiveStructureData.closes(getDirectiveElementType(), previousDirective.getDirectiveElementType());
  }

  /**
   * True only for FOR_DIRECTIVE, FOREACH_DIRECTIVE and FORELSE_DIRECTIVE; an element with no child
   * node gives false rather than failing.
   */
  @Override
  public boolean isVariableProvider() {
    final ASTNode firstChildNode = getNode().getFirstChildNode();
    if (firstChildNode == null) {
      return false;
    }
    final IElementType firstChildElementType = firstChildNode.getElementType();
    return firstChildElementType == BladeTokenTypes.FOR_DIRECTIVE ||
           firstChildElementType == BladeTokenTypes.FOREACH_DIRECTIVE ||
           firstChildElementType == BladeTokenTypes.FORELSE_DIRECTIVE;
  }

  /**
   * Returns whichever quote appears first, or null if neither appears. For the text a'b"c, index 1
   * beats index 3, giving a single quote. If only one kind is present, that one is returned.
   */
  @Nullable
  public static Character guessQuoteCharacter(@NotNull final String text) {
    int quote1Index = text.indexOf('\'');
    int quote2Index = text.indexOf('"');

    if (quote1Index == -1 && quote2Index == -1) {
      return null;
    }

    if (quote1Index == -1) {
      return '"';
    }
    if (quote2Index == -1) {
      return '\'';
    }

    return quote1Index < quote2Index ? '\'' : '"';
  }
}
