// Stand-in for the IDE platform's XmlUnboundNsPrefixInspection: the XML namespace prefix check.
package com.intellij.codeInsight.daemon.impl.analysis;

import com.intellij.codeInspection.LocalInspectionTool;

public class XmlUnboundNsPrefixInspection extends LocalInspectionTool {
}
