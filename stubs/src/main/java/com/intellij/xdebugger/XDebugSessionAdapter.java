// Stand-in for the IDE platform's XDebugSessionAdapter: an XDebugSessionListener that hears nothing by default.
package com.intellij.xdebugger;

public abstract class XDebugSessionAdapter implements XDebugSessionListener {
}
