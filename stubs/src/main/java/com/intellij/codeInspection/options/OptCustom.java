// Stand-in for the IDE platform's OptCustom: a custom control of inspection options, named by its component id and data.
package com.intellij.codeInspection.options;

import org.jetbrains.annotations.NotNull;

public record OptCustom(@NotNull String componentId, @NotNull String data) implements OptRegularComponent {
}
