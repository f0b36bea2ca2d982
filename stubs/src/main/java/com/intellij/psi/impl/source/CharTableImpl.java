// Stand-in for the IDE platform's CharTableImpl: interns texts so equal ones are shared.
package com.intellij.psi.impl.source;

import com.intellij.util.CharTable;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CharTableImpl implements CharTable {
  private final Map<String, String> myTexts = new ConcurrentHashMap<>();

  @Override
  public @NotNull CharSequence intern(@NotNull CharSequence text) {
    String s = text.toString();
    return myTexts.computeIfAbsent(s, k -> k);
  }
}
