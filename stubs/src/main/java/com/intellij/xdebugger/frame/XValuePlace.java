// Stand-in for the IDE platform's XValuePlace: where a debugger value is being shown.
package com.intellij.xdebugger.frame;

public enum XValuePlace {
  TREE,
  TOOLTIP
}
