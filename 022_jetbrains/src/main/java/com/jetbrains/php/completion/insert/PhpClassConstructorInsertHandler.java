/*
 * Shares one instance that gives the inherited function insert logic, through getFunction, the
 * class's own constructor when the completed element is a class.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.openapi.editor.Editor;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.Nullable;

public class PhpClassConstructorInsertHandler extends PhpFunctionInsertHandler {
  private final static PhpClassConstructorInsertHandler instance = new PhpClassConstructorInsertHandler();

    public static PhpClassConstructorInsertHandler getInstance() {
        return instance;
    }

  @Override
  @Nullable
  protected Function getFunction(Editor editor, PhpNamedElement parent) {
    // Any element that is not a class yields null.
    return parent instanceof PhpClass ? ((PhpClass)parent).getOwnConstructor() : null;
  }

}
