// Stand-in for the IDE platform's TextAttributesKey: a named key for how a kind of text is shown, with the key it falls back to.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class TextAttributesKey implements Comparable<TextAttributesKey> {
  public static final TextAttributesKey[] EMPTY_ARRAY = new TextAttributesKey[0];
  private static final ConcurrentMap<String, TextAttributesKey> ourRegistry = new ConcurrentHashMap<>();

  private final String myExternalName;
  private final TextAttributesKey myFallbackAttributeKey;

  private TextAttributesKey(@NotNull String externalName, @Nullable TextAttributesKey fallbackAttributeKey) {
    myExternalName = externalName;
    myFallbackAttributeKey = fallbackAttributeKey;
  }

  @NotNull
  public static TextAttributesKey createTextAttributesKey(@NotNull String externalName) {
    return ourRegistry.computeIfAbsent(externalName, name -> new TextAttributesKey(name, null));
  }

  @NotNull
  public static TextAttributesKey createTextAttributesKey(@NotNull String externalName, @Nullable TextAttributesKey fallbackAttributeKey) {
    return ourRegistry.computeIfAbsent(externalName, name -> new TextAttributesKey(name, fallbackAttributeKey));
  }

  @Nullable
  public static TextAttributesKey find(@NotNull String externalName) {
    return ourRegistry.get(externalName);
  }

  @NotNull
  public String getExternalName() {
    return myExternalName;
  }

  @Nullable
  public TextAttributesKey getFallbackAttributeKey() {
    return myFallbackAttributeKey;
  }

  @Override
  public int compareTo(@NotNull TextAttributesKey key) {
    return myExternalName.compareTo(key.myExternalName);
  }

  @Override
  public String toString() {
    return myExternalName;
  }

  /** The attributes the key shows with when no color scheme sets them: none here. */
  public TextAttributes getDefaultAttributes() {
    return new TextAttributes();
  }

  /** The older form that names default attributes with the key; the defaults are not kept here. */
  public static TextAttributesKey createTextAttributesKey(@NotNull String externalName, TextAttributes defaultAttributes) {
    return createTextAttributesKey(externalName);
  }
}
