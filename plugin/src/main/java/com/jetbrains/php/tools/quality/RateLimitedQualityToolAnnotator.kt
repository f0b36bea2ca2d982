/*
 * Base for quality tool annotators whose subclasses must supply per-project rate-limit settings.
 */
package com.jetbrains.php.tools.quality

import com.intellij.openapi.project.Project

abstract class RateLimitedQualityToolAnnotator<T : QualityToolValidationInspection<T>> : QualityToolAnnotator<T>() {
  protected abstract override fun getRateLimitSettings(project: Project): QualityToolRateLimitSettings
}
