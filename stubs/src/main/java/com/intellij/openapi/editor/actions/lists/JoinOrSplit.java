// Stand-in for the IDE platform's JoinOrSplit: whether a list is being joined onto one line or split into lines.
package com.intellij.openapi.editor.actions.lists;

public enum JoinOrSplit {
  JOIN, SPLIT
}
