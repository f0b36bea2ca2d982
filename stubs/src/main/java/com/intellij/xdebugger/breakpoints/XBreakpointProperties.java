// Stand-in for the IDE platform's debugger XBreakpointProperties: the saved settings of a breakpoint of some type.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.components.PersistentStateComponent;

public abstract class XBreakpointProperties<T> implements PersistentStateComponent<T> {
}
