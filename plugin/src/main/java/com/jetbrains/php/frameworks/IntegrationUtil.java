/*
 * Helpers that check, apply or display a predefined PHP code style against a project's code style
 * settings. Each check or display builds a PHP code style configurable over the project's settings
 * and a clone of them, and wraps it in an editor. It then has the configurable's panel apply the
 * predefined style, found by class among the registered extensions.
 */
package com.jetbrains.php.frameworks;

import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.openapi.options.ex.SingleConfigurableEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.codeStyle.PredefinedCodeStyle;
import com.jetbrains.php.lang.formatter.ui.PhpCodeStyleConfigurable;
import com.jetbrains.php.ui.PhpSingleConfigurableEditor;

import org.jetbrains.annotations.NotNull;

public class IntegrationUtil {
  private IntegrationUtil() {
  }

  public static boolean isFormattingStyleSet(@NotNull Project project, Class<? extends PredefinedCodeStyle> styleClass) {
    PhpCodeStyleConfigurable configurable = initConfigurable(project);
    SingleConfigurableEditor configurableEditor = new PhpSingleConfigurableEditor(project, configurable);
    CodeStyleAbstractPanel codeStylePanel = applyCodeStyle(configurable, styleClass);
    // The style counts as set when applying it leaves the panel unmodified relative to the
    // project's current settings; the editor is then closed with the cancel code.
    boolean result = !codeStylePanel.isModified(CodeStyleSettingsManager.getSettings(project));
    configurableEditor.close(DialogWrapper.CANCEL_EXIT_CODE);
    return result;
  }


  /**
   * The style is looked up again by its runtime class, so the registered extension of that class
   * is the one compared.
   */
  public static boolean isFormattingStyleSet(@NotNull Project project, @NotNull PredefinedCodeStyle codeStyle) {
    return isFormattingStyleSet(project, codeStyle.getClass());
  }

  /**
   * Applies the predefined style to the project's code style settings.
   */
  public static void setPredefinedCodeStyleToProject(@NotNull Project project, @NotNull PredefinedCodeStyle codeStyle) {
    codeStyle.apply(CodeStyleSettingsManager.getSettings(project));
  }

  public static void showConfigurableWithCodeStyle(Project project, Class<? extends PredefinedCodeStyle> styleClass) {
    PhpCodeStyleConfigurable configurable = initConfigurable(project);
    SingleConfigurableEditor configurableEditor = new PhpSingleConfigurableEditor(project, configurable);
    applyCodeStyle(configurable, styleClass);
    configurableEditor.show();
    configurableEditor.isOK();
  }

  public static CodeStyleAbstractPanel applyCodeStyle(PhpCodeStyleConfigurable configurable, Class<? extends PredefinedCodeStyle> styleClass) {
    CodeStyleAbstractPanel codeStylePanel = configurable.getPanel();
    PredefinedCodeStyle predefinedCodeStyle = PredefinedCodeStyle.EP_NAME.findExtension(styleClass);
    codeStylePanel.applyPredefinedSettings(predefinedCodeStyle);
    return codeStylePanel;
  }

  private static PhpCodeStyleConfigurable initConfigurable(Project project) {
    CodeStyleSettings settings = CodeStyleSettingsManager.getSettings(project);
    // The configurable receives a clone as its modifiable copy, so the project's live settings
    // object is not handed over for editing.
    CodeStyleSettings modifiableSettings = settings.clone();
    return new PhpCodeStyleConfigurable(settings, modifiableSettings);
  }
}
