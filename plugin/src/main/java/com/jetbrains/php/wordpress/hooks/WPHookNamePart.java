/*
 * Holds one segment of a hook name, either literal text or the source text of an expression,
 * marked by a flag. Equality and hashing cover both the text and that flag. normalize joins each
 * run of adjacent literal parts into one part, keeps expression parts in order, drops runs with
 * empty text and returns an unmodifiable list.
 */
package com.jetbrains.php.wordpress.hooks;

import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class WPHookNamePart {

  private final String myText;
  private final boolean isStringValue;

  WPHookNamePart(@NotNull String text, boolean isStringValue) {
    myText = text;
    this.isStringValue = isStringValue;
  }

  @NotNull
  public String getText() {
    return myText;
  }

  public boolean isStringValue() {
    return isStringValue;
  }

  /**
   * Example: "a"(string), "b"(string), "$x"(expression), ""(string) becomes "ab"(string),
   * "$x"(expression); the trailing empty run is not emitted.
   */
  static List<WPHookNamePart> normalize(List<? extends WPHookNamePart> parts) {
    List<WPHookNamePart> result = new ArrayList<>();
    // A null value means no literal run is pending; it is reset after each flush so the next run
    // starts fresh.
    String currentStringName = null;
    for (WPHookNamePart part : parts) {
      if (part.isStringValue()) {
        currentStringName = currentStringName == null ? part.getText() : currentStringName + part.getText();
      }
      else {
        if (!StringUtil.isEmpty(currentStringName)) {
          result.add(new WPHookNamePart(currentStringName, true));
          currentStringName = null;
        }
        result.add(part);
      }
    }
    // Flushes a literal run that ends the list, since no expression part follows to trigger the
    // flush inside the loop.
    if (!StringUtil.isEmpty(currentStringName)) {
      result.add(new WPHookNamePart(currentStringName, true));
    }
    return Collections.unmodifiableList(result);
  }

  @Override
  public String toString() {
    return "WPHookNamePart{'" + myText + "'(" + (isStringValue ? "string" : "expression") + ")}";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof WPHookNamePart)) return false;

    WPHookNamePart partObject = (WPHookNamePart)o;

    if (isStringValue != partObject.isStringValue) return false;
    if (!myText.equals(partObject.myText)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = myText.hashCode();
    result = 31 * result + (isStringValue ? 1 : 0);
    return result;
  }
}
