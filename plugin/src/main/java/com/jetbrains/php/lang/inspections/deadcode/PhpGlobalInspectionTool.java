package com.jetbrains.php.lang.inspections.deadcode;

import com.intellij.codeInspection.GlobalInspectionTool;

/** Base of the PHP inspections that run over the reference graph of a whole scope. */
public abstract class PhpGlobalInspectionTool extends GlobalInspectionTool {
}
