/*
 * A quick fix that rewrites the PHP version constraint in the project's composer config file to a
 * target language level. The static getInstance consults a per-file gist that records whether the
 * constraint parses as a single level with a concrete version that is inclusive-higher. If it
 * does, the fix returned replaces the literal in place. If it does not, on-the-fly callers get a
 * manual variant that opens the file and starts an inline template over the value, and batch
 * callers get null. applyFix locates the property through findPhpProperty and hands it to doFix,
 * which the manual variant overrides.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInsight.template.TemplateBuilderImpl;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.ide.util.EditorHelper;
import com.intellij.json.psi.JsonElementGenerator;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonPsiUtil;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.ObjectUtils;
import com.intellij.util.gist.GistManager;
import com.intellij.util.gist.PsiFileGist;
import com.intellij.util.io.BooleanDataDescriptor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.composer.LanguageLevelComposerParser;

import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSwitchComposerLanguageLevelQuickFix implements LocalQuickFix {
  /**
   * The level written into the constraint, or offered as the template suggestion in the manual
   * variant.
   */
  protected final PhpLanguageLevel myTargetLevel;

  /**
   * The same localized text is reported as the family name.
   */
  protected @Nls final String myMessage;

  /**
   * The gist id and version identify the cached flag; GistManager recomputes stored values when
   * the version changes, so VERSION must be raised whenever the computation below changes.
   */
  private static final String GIST_ID = "PhpComposerLanguageLevelVersionCanBeReplaced";
  private static final int VERSION = 1;

  protected PhpSwitchComposerLanguageLevelQuickFix(PhpLanguageLevel level, @Nls String message) {
    myTargetLevel = level;
    myMessage = message;
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return myMessage;
  }

  protected void doFix(@NotNull JsonProperty phpRequireProperty, @NotNull JsonStringLiteral phpRequirePropertyValue) {
    // Constraints that do not parse as a single language level are left unchanged.
    LanguageLevelComposerParser.ParsedComposerLanguageLevel level =
      LanguageLevelComposerParser.parseSingleLanguageLevel(phpRequirePropertyValue.getValue());

    if (level == null) {
      return;
    }

    JsonStringLiteral updatedVersionLiteral =
      new JsonElementGenerator(phpRequireProperty.getProject())
        .createStringLiteral(level.getPrefix() + myTargetLevel.getPresentableName());

    phpRequirePropertyValue.replace(updatedVersionLiteral);
  }

  /**
   * Returns null at each missing step: a file that is not JSON (a null file included), a first
   * child that is not an object, no "require" entry, or a "require" value that is not an object.
   */
  public static @Nullable JsonProperty findPhpProperty(PsiFile file) {
    if (!(file instanceof JsonFile)) return null;

    JsonObject jsonObject = ObjectUtils.tryCast(file.getFirstChild(), JsonObject.class);
    if (jsonObject == null) return null;

    JsonProperty requireProperty = findPropertyByAnyName(jsonObject, "require");
    JsonObject requirePropertyBody = requireProperty != null ? ObjectUtils.tryCast(requireProperty.getValue(), JsonObject.class) : null;
    if (requirePropertyBody == null) {
      return null;
    }

    // Takes the first of the PHP property names that is present.
    return findPropertyByAnyName(requirePropertyBody, ComposerConfigUtils.PHP_PROPERTIES_NAMES);
  }

  private static @Nullable JsonProperty findPropertyByAnyName(JsonObject jsonObject, String... names) {
    // Names are tried in the given order and the first property found wins.
    return StreamEx.of(names)
      .map(jsonObject::findProperty)
      .findFirst(Objects::nonNull)
      .orElse(null);
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // The descriptor is not used; the fix always edits the project's composer config file,
    // whatever element the problem was reported on.
    VirtualFile file = ComposerDataService.getInstance(project).getConfigFile();
    if (file == null) {
      return;
    }

    PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
    JsonProperty property = findPhpProperty(psiFile);
    if (property == null) {
      return;
    }

    // Values that are not string literals, such as numbers or objects, are left alone.
    JsonStringLiteral propertyValue = ObjectUtils.tryCast(property.getValue(), JsonStringLiteral.class);
    if (propertyValue == null) {
      return;
    }

    doFix(property, propertyValue);
  }

  private static @NotNull LocalQuickFix getManualInstance(@NotNull PhpLanguageLevel level) {
    return
      new PhpSwitchComposerLanguageLevelManuallyQuickFix(level,
                                                         PhpBundle.message(
                                                           "inspection.language.level.quick.fix.switch.language.level.in.composer.manually.0",
                                                           level.getPresentableName()));
  }

  private static @NotNull LocalQuickFix getInstance(@NotNull PhpLanguageLevel level) {
    return
      new PhpSwitchComposerLanguageLevelQuickFix(level,
                                                 PhpBundle.message(
                                                   "inspection.language.level.quick.fix.switch.language.level.in.composer.0",
                                                   level.getPresentableName()));
  }

  private static boolean composerLanguageLevelCanBeSafelyReplaced(@NotNull Project project) {
    VirtualFile virtualFileConfig = ComposerDataService.getInstance(project).getConfigFile();
    PsiFile file = virtualFileConfig != null ? PsiManager.getInstance(project).findFile(virtualFileConfig) : null;
    // Comparing with Boolean.TRUE means a missing file or a null gist value counts as not
    // replaceable.
    return file != null && COMPOSER_LANGUAGE_LEVEL_VERSION_CAN_BE_REPLACED.getFileData(file) == Boolean.TRUE;
  }

  /**
   * Can return null when the constraint is not replaceable and the inspection is not running on
   * the fly, so callers must handle a null fix.
   */
  public static LocalQuickFix getInstance(@NotNull Project project, @NotNull PhpLanguageLevel preferableLanguageLevel, boolean onTheFly) {
    if (composerLanguageLevelCanBeSafelyReplaced(project)) {
      return getInstance(preferableLanguageLevel);
    }

    return onTheFly ? getManualInstance(preferableLanguageLevel) : null;
  }

  /**
   * GistManager computes the flag lazily for each PSI file and caches it, so getInstance can check
   * it without reparsing the constraint every time.
   */
  private static final PsiFileGist<Boolean> COMPOSER_LANGUAGE_LEVEL_VERSION_CAN_BE_REPLACED = GistManager.getInstance()
    .newPsiFileGist(GIST_ID, VERSION, BooleanDataDescriptor.INSTANCE, file -> {
      JsonProperty property = findPhpProperty(file);
      if (property == null) return false;

      JsonStringLiteral propertyValue = ObjectUtils.tryCast(property.getValue(), JsonStringLiteral.class);
      if (propertyValue == null) return false;

      String data = propertyValue.getValue();

      LanguageLevelComposerParser.ParsedComposerLanguageLevel singleLanguageLevel =
        LanguageLevelComposerParser.parseSingleLanguageLevel(data);

      // All three conditions must hold; a constraint that parses but has no concrete version, or
      // is not inclusive-higher, yields false.
      return singleLanguageLevel != null &&
             singleLanguageLevel.isConcreteVersionSpecified() &&
             singleLanguageLevel.isInclusiveHigher();
    });

  /**
   * Lets the user edit the constraint through an inline template instead of replacing it directly.
   */
  private static class PhpSwitchComposerLanguageLevelManuallyQuickFix extends PhpSwitchComposerLanguageLevelQuickFix {
    protected PhpSwitchComposerLanguageLevelManuallyQuickFix(PhpLanguageLevel targetLevel, @Nls String message) {
      super(targetLevel, message);
    }

    @Override
    protected void doFix(@NotNull JsonProperty phpRequireProperty, @NotNull JsonStringLiteral phpRequirePropertyValue) {
      // If the property's file cannot be opened in an editor, nothing happens.
      Editor editor = EditorHelper.openInEditor(phpRequireProperty);
      if (editor == null) return;

      // Because startInWriteAction returns false, the editor is opened outside a write action and
      // only the template start is wrapped in one.
      WriteAction.run(() -> {
        runLiveTemplateOnPhpProperty(phpRequireProperty, phpRequirePropertyValue, editor);
      });
    }

    private void runLiveTemplateOnPhpProperty(JsonProperty phpRequireProperty,
                                              JsonStringLiteral phpRequirePropertyValue,
                                              Editor editor) {
      String text = phpRequirePropertyValue.getText();
      // The literal's text includes its quotes, so two characters or fewer means an empty string
      // with nothing to edit.
      if (text.length() <= 2) return;

      TemplateBuilderImpl builder = new TemplateBuilderImpl(phpRequireProperty);
      // The range skips the enclosing quotes; for the seven-character text ">=7.4" with its
      // quotes, range 1 to 6 covers just >=7.4.
      builder.replaceElement(phpRequirePropertyValue, TextRange.create(1, text.length() - 1), getExpression(text));
      TemplateManager.getInstance(phpRequireProperty.getProject()).startTemplate(editor, builder.buildInlineTemplate());
    }

    private @NotNull ConstantNode getExpression(String text) {
      // In unit test mode the template value is the target name itself, so a test can see the
      // result without choosing from a lookup.
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        return new ConstantNode(myTargetLevel.getPresentableName());
      }
      else {
        // Outside tests the current value is kept and the target level is offered only as a lookup
        // suggestion.
        return new ConstantNode(JsonPsiUtil.stripQuotes(text)).withLookupStrings(myTargetLevel.getPresentableName());
      }
    }

    @Override
    public boolean startInWriteAction() {
      // Returning false lets doFix open the editor first and then take the write action itself.
      return false;
    }
  }
}
