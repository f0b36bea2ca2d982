// Stand-in for the IDE platform's OptRegularComponent: any component an option pane can hold.
package com.intellij.codeInspection.options;

public interface OptRegularComponent {
}
