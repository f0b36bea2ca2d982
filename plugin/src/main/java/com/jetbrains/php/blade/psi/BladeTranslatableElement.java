package com.jetbrains.php.blade.psi;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.blade.injection.BladeInjectionInfo;

import org.jetbrains.annotations.Nullable;

/**
 * A Blade element whose text is translated into PHP (a directive parameter, an echo block, an @php
 * block); the info says how it is wrapped.
 */
public interface BladeTranslatableElement extends PsiElement {
  @Nullable
  BladeInjectionInfo getInfo();
}
