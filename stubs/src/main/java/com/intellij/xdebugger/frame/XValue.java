// Stand-in for the IDE platform's debugger XValue: a value shown in the debugger's variables tree.
package com.intellij.xdebugger.frame;

public abstract class XValue {
}
