package com.jetbrains.php.lang.formatter

import com.intellij.formatting.FormattingContext
import com.intellij.formatting.FormattingModel

/**
 * Backend formatting model builder for PHP.
 *
 * This class provides a slim interface implementation where the actual
 * formatting model creation is delegated to [PhpFormattingModelBuilder.createModelInternal].
 */
class BackendPhpFormattingModelBuilder : PhpFormattingModelBuilder() {
  /**
   * Skips the base createModel and builds the model straight through createModelInternal.
   */
  override fun createModel(formattingContext: FormattingContext): FormattingModel =
    createModelInternal(formattingContext)
}
