// Stand-in for the IDE platform's CleanupLocalInspectionTool: marks an inspection whose fixes the Code Cleanup action may apply.
package com.intellij.codeInspection;

public interface CleanupLocalInspectionTool {
}
