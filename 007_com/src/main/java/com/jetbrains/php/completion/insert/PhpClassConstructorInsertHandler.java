/*
 * Chooses which function the inherited function insert handling should use when the completed
 * element is a PHP class, which lets a class name be completed as if its constructor were being
 * called.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.openapi.editor.Editor;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.Nullable;

public class PhpClassConstructorInsertHandler extends PhpFunctionInsertHandler {
  private static final PhpClassConstructorInsertHandler instance = new PhpClassConstructorInsertHandler();

  public static PhpClassConstructorInsertHandler getInstance() {
    return instance;
  }

  @Nullable
  @Override
  protected Function getFunction(final Editor editor, PhpNamedElement element) {
    if (element instanceof PhpClass) {
      final PhpClass phpClass = (PhpClass)element;
      final Method ownConstructor = phpClass.getOwnConstructor();
      // Prefers a constructor declared in the class itself and falls back to getConstructor only
      // when there is none.
      return ownConstructor != null ? ownConstructor : phpClass.getConstructor();
    }
    // Elements that are not classes yield null.
    return null;
  }
}
