// Stand-in for the IDE platform's WeakStringInterner: one shared instance per distinct string.
package com.intellij.util.containers;

public class WeakStringInterner extends WeakInterner<String> {
}
