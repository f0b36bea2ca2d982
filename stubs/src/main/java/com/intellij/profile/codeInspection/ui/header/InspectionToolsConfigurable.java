// Stand-in for the IDE platform's InspectionToolsConfigurable: the Inspections settings page (only its class is named here).
package com.intellij.profile.codeInspection.ui.header;

public abstract class InspectionToolsConfigurable implements com.intellij.openapi.options.Configurable {
}
