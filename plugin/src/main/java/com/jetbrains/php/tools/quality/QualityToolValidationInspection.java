package com.jetbrains.php.tools.quality;

import com.intellij.codeInspection.LocalInspectionTool;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * The inspection that turns a quality tool's findings into problems: each tool's subclass names the tool and
 * the annotator that runs it, and holds the tool's inspection options.
 */
public abstract class QualityToolValidationInspection<T extends QualityToolValidationInspection<T>> extends LocalInspectionTool {

  protected abstract @NotNull QualityToolAnnotator<T> getAnnotator();

  public abstract @Nls String getToolName();
}
