/*
 * Represents a @php block, taking its first child as the opening directive.
 */
package com.jetbrains.php.blade.psi;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BladePhpBlockPsiImpl extends BladeTranslatableElementImpl implements BladePsiPhpBlock {
  public BladePhpBlockPsiImpl(ASTNode node) {
    super(node);
  }

  @Override
  @NotNull
  public BladePsiDirective getOpeningDirective() {
    final BladePsiDirective directive = (BladePsiDirective) getFirstChild();

    return directive;
  }

  @Override
  @Nullable
  public BladePsiDirective getClosingDirective() {
    // Returns null when no ENDPHP_DIRECTIVE child exists, as in an unclosed block.
    return (BladePsiDirective) findChildByType(BladeTokenTypes.ENDPHP_DIRECTIVE);
  }

  @Override
  public String toString() {
    return "BladePhpBlock";
  }
}
