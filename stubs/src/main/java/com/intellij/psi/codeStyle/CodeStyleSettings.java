// Stand-in for the IDE platform's CodeStyleSettings: code style of a project, per language.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;

import java.util.HashMap;
import java.util.Map;

public class CodeStyleSettings {
  private final Map<Class<?>, CustomCodeStyleSettings> myCustomSettings = new HashMap<>();

  /** One instance per class, made on first use through its (CodeStyleSettings) constructor. */
  public <T extends CustomCodeStyleSettings> T getCustomSettings(Class<T> aClass) {
    return aClass.cast(myCustomSettings.computeIfAbsent(aClass, c -> {
      try {
        return aClass.getConstructor(CodeStyleSettings.class).newInstance(this);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }));
  }

  public CommonCodeStyleSettings getCommonSettings(Language language) {
    return new CommonCodeStyleSettings(this);
  }
}
