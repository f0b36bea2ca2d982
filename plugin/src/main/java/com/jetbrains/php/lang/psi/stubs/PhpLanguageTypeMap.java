package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * The types an element has from given PHP language levels on (keyed by the level's version text),
 * and the type it has below all of them.
 */
public final class PhpLanguageTypeMap {
  private final Map<String, PhpType> myLanguageTypeMap;
  private final PhpType myDefaultType;

  public PhpLanguageTypeMap(@NotNull Map<String, PhpType> languageTypeMap, @NotNull PhpType defaultType) {
    myLanguageTypeMap = languageTypeMap;
    myDefaultType = defaultType;
  }

  public @NotNull Map<String, PhpType> getLanguageTypeMap() {
    return Collections.unmodifiableMap(myLanguageTypeMap);
  }

  public @NotNull PhpType getDefaultType() {
    return myDefaultType;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PhpLanguageTypeMap && myLanguageTypeMap.equals(((PhpLanguageTypeMap)o).myLanguageTypeMap) &&
           myDefaultType.equals(((PhpLanguageTypeMap)o).myDefaultType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myLanguageTypeMap, myDefaultType);
  }
}
