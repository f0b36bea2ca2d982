// Stand-in for the IDE platform's AbstractVariableData under its later package: the same variable data of an extracted method.
package com.intellij.refactoring.util;

public class AbstractVariableData extends com.intellij.refactoring.extractMethod.AbstractVariableData {
}
