package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.codeInsight.intention.IntentionAction;
import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolType;
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerMessageProcessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pint is built on PHP CS Fixer and writes the same XML report: the applied fixers and the diff of each file. The
 * file is fixed by the external formatter, so the warnings carry no quick fix here.
 */
public class LaravelPintXmlMessageProcessor extends PhpCSFixerMessageProcessor {
  protected LaravelPintXmlMessageProcessor(QualityToolAnnotatorInfo<?> qualityToolAnnotatorInfo) {
    super(qualityToolAnnotatorInfo);
  }

  @Override
  protected IntentionAction @NotNull [] getQuickFix(XMLMessageHandler handler) {
    return IntentionAction.EMPTY_ARRAY;
  }

  @Override
  protected @Nullable String getMessagePrefix() {
    return "Laravel Pint";
  }

  @Override
  protected QualityToolType<?> getQualityToolType() {
    return LaravelPintQualityToolType.INSTANCE;
  }
}
