// Stand-in for the IDE platform's OptHorizontalStack: components of an option pane in one row.
package com.intellij.codeInspection.options;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public record OptHorizontalStack(@NotNull List<OptRegularComponent> children) implements OptRegularComponent {
}
