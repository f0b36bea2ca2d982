// Stand-in for the IDE platform's LocalInspectionToolWrapper: holds a one-file inspection in a profile.
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.LocalInspectionTool;

public class LocalInspectionToolWrapper extends InspectionToolWrapper<LocalInspectionTool, Object> {
  public LocalInspectionToolWrapper(LocalInspectionTool tool) {
    super(tool, tool.getShortName());
  }
}
