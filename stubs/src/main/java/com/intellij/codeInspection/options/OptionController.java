// Stand-in for the IDE platform's OptionController: reads and writes an inspection's options by bind id.
package com.intellij.codeInspection.options;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

public final class OptionController {
  private final Object myOwner;
  private final Map<String, OptionController> myPrefixed = new HashMap<>();

  private OptionController(Object owner) {
    myOwner = owner;
  }

  /** Options bound to the public fields of the object. */
  public static @NotNull OptionController fieldsOf(@NotNull Object owner) {
    return new OptionController(owner);
  }

  /** Bind ids "prefix.x" go to the other controller as "x". */
  public @NotNull OptionController onPrefix(@NotNull String prefix, @NotNull OptionController controller) {
    myPrefixed.put(prefix, controller);
    return this;
  }

}
