// Stand-in for the IDE platform's OptPane: the declared options of an inspection (controls bound to its fields by name).
package com.intellij.codeInspection.options;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class OptPane {
  /** One control of the pane, bound to the inspection field named bindId. */
  public record Control(@NotNull String bindId, @NotNull String label, int minValue, int maxValue) implements OptRegularComponent {
  }

  private final List<Control> myComponents;

  private OptPane(List<Control> components) {
    myComponents = components;
  }

  public static @NotNull OptPane pane(Control @NotNull ... components) {
    return new OptPane(List.of(components));
  }

  /** A pane of mixed components; it keeps the field-bound controls, those inside tabs and stacks included. */
  public static @NotNull OptPane pane(OptRegularComponent @NotNull ... components) {
    List<Control> controls = new ArrayList<>();
    for (OptRegularComponent component : components) {
      if (component instanceof Control control) controls.add(control);
      else if (component instanceof OptHorizontalStack stack) controls.addAll(pane(stack.children().toArray(new OptRegularComponent[0])).components());
      else if (component instanceof OptTabSet tabs) tabs.children().forEach(tab -> controls.addAll(tab.content().components()));
    }
    return new OptPane(controls);
  }

  public static @NotNull OptTabSet tabs(OptTab @NotNull ... tabs) {
    return new OptTabSet(List.of(tabs));
  }

  public static @NotNull OptHorizontalStack horizontalStack(OptRegularComponent @NotNull ... children) {
    return new OptHorizontalStack(List.of(children));
  }

  public @NotNull OptTab asTab(@NotNull String label) {
    return new OptTab(label, this, "");
  }

  /** A whole-number field for the int field bindId, kept within minValue..maxValue. */
  public static @NotNull Control number(@NotNull String bindId, @NotNull String label, int minValue, int maxValue) {
    return new Control(bindId, label, minValue, maxValue);
  }

  /** A check box for the boolean field bindId (kept as a 0..1 control). */
  public static @NotNull Control checkbox(@NotNull String bindId, @NotNull String label) {
    return new Control(bindId, label, 0, 1);
  }

  /** A link that opens the settings page configurableId; it is bound to no field (empty bindId). */
  public static @NotNull Control settingLink(@NotNull String displayName, @NotNull String configurableId, @NotNull String controlLabel) {
    return new Control("", displayName, 0, 0);
  }

  /** A drop-down for the String field bindId, holding the key of the chosen option. */
  public static @NotNull OptDropdown dropdown(@NotNull String bindId, @NotNull String splitLabel, OptDropdown.Option @NotNull ... options) {
    return new OptDropdown(bindId, splitLabel, List.of(options));
  }

  public static @NotNull OptDropdown.Option option(@NotNull String key, @NotNull String label) {
    return new OptDropdown.Option(key, label);
  }

  public @NotNull List<Control> components() {
    return myComponents;
  }
}
