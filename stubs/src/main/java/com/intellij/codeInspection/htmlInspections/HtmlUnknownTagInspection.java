// Stand-in for the IDE platform's HtmlUnknownTagInspection: the unknown HTML tag check.
package com.intellij.codeInspection.htmlInspections;

import com.intellij.codeInspection.LocalInspectionTool;

public class HtmlUnknownTagInspection extends LocalInspectionTool {
}
