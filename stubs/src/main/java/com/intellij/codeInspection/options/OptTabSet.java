// Stand-in for the IDE platform's OptTabSet: the tabs of an option pane.
package com.intellij.codeInspection.options;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public record OptTabSet(@NotNull List<OptTab> children) implements OptRegularComponent {
}
