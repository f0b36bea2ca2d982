/*
 * Supplies a PHP completion ranking model that is loaded from the jar under "php_features". The
 * model's scoring is delegated to MLGlassBox. It is off unless enabled and applies to the PHP
 * language only.
 */
package com.jetbrains.php.completion.ml

import com.intellij.internal.ml.DecisionFunction
import com.intellij.internal.ml.ModelMetadata
import com.intellij.internal.ml.completion.CompletionRankingModelBase
import com.intellij.internal.ml.completion.JarCompletionModelProvider
import com.intellij.lang.Language
import com.jetbrains.completion.ranker.model.php.MLGlassBox
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.PhpLanguage

class PhpMLRankingProvider : JarCompletionModelProvider(PhpBundle.message("php"), "php_features") {
  override fun createModel(metadata: ModelMetadata): DecisionFunction = object : CompletionRankingModelBase(metadata) {
    // Features are passed through unchanged, including null.
    override fun predict(features: DoubleArray?) = MLGlassBox.makePredict(features)
  }

  override fun isEnabledByDefault() = false

  override fun isLanguageSupported(language: Language) = language == PhpLanguage.INSTANCE
}
