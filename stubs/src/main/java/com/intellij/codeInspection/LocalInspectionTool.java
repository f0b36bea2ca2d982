// Stand-in for the IDE platform's LocalInspectionTool: an inspection that checks one file.
package com.intellij.codeInspection;

public abstract class LocalInspectionTool {
}
