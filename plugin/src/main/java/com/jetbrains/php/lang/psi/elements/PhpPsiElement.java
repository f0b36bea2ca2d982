package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

/**
 * A PSI element of PHP code; its PHP children and siblings can be walked past blanks and comments.
 */
public interface PhpPsiElement extends PsiElement {
  PhpPsiElement[] EMPTY_ARRAY = new PhpPsiElement[0];

  /**
   * The first child that is a composite PHP element, or null.
   */
  @Nullable PhpPsiElement getFirstPsiChild();

  @Nullable PhpPsiElement getNextPsiSibling();

  @Nullable PhpPsiElement getPrevPsiSibling();

  /**
   * The name of the element where it has one; null otherwise.
   */
  default @Nullable String getName() {
    return null;
  }

  /**
   * The element's icon in lists and choosers; null where it shows none.
   */
  default @Nullable Icon getIcon() {
    return null;
  }
}
