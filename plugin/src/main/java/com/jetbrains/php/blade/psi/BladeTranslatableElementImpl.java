package com.jetbrains.php.blade.psi;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.blade.injection.BladeInjectionInfo;
import com.jetbrains.php.blade.injection.BladeInjectionMappingService;
import com.jetbrains.php.blade.parser.BladeCompositeElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Blade element whose text is PHP wrapped by its injection info; the injection host it lies in
 * injects it together with the template's other PHP (see BladeInjector).
 */
public class BladeTranslatableElementImpl extends BladeCompositeElement implements BladeTranslatableElement {
  public BladeTranslatableElementImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable BladeInjectionInfo getInfo() {
    return BladeInjectionMappingService.getInstance(getProject()).getInfo(this);
  }
}
