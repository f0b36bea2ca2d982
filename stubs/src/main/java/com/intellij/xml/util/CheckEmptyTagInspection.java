// Stand-in for the IDE platform's CheckEmptyTagInspection: the empty HTML tag check.
package com.intellij.xml.util;

import com.intellij.codeInspection.LocalInspectionTool;

public class CheckEmptyTagInspection extends LocalInspectionTool {
}
