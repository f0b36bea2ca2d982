package com.jetbrains.php.behat;

import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.GherkinElementType;
import org.jetbrains.plugins.cucumber.psi.GherkinFeature;
import org.jetbrains.plugins.cucumber.psi.GherkinFileType;
import org.jetbrains.plugins.cucumber.psi.GherkinScenario;
import org.jetbrains.plugins.cucumber.psi.GherkinScenarioOutline;
import org.jetbrains.plugins.cucumber.psi.GherkinStepsHolder;
import org.jetbrains.plugins.cucumber.psi.GherkinTokenTypes;

public final class BehatUtil {

  /**
   * Shared group that showErrorNotification uses for every error balloon.
   */
  public static final NotificationGroup NOTIFICATION_GROUP = NotificationGroup.toolWindowGroup("Behat", "Run", false);
  public static final String BEHAT_HELPER_SCRIPT_NAME = "behat.php";
  public static final String BOOTSTRAP_DIR_NAME = "bootstrap";

  /**
   * Returns null when the file is not Gherkin or has no feature. Only the direct steps-holder
   * children of the first feature are returned, and these can include backgrounds (see
   * isRunnableStepHolder).
   */
  public static GherkinStepsHolder @Nullable [] findAllScenarios(final @NotNull PsiFile file) {
    if (file.getFileType() == GherkinFileType.INSTANCE) {
      final GherkinFeature[] features = PsiTreeUtil.getChildrenOfType(file, GherkinFeature.class);
      if (features != null && features.length > 0) {
        return PsiTreeUtil.getChildrenOfType(features[0], GherkinStepsHolder.class);
      }
    }
    return null;
  }

  public static int getScenarioStartLine(final @NotNull Project project, final @NotNull GherkinStepsHolder scenario) {
    final GherkinElementType keywordToken =
      scenario instanceof GherkinScenarioOutline ? GherkinTokenTypes.SCENARIO_OUTLINE_KEYWORD : GherkinTokenTypes.SCENARIO_KEYWORD;
    final PsiElement keyword = PhpPsiUtil.getChildOfType(scenario, keywordToken);
    final PsiElement startElement = keyword == null ? scenario : keyword;
    final int offset = startElement.getTextRange().getStartOffset();
    final Document document = PsiDocumentManager.getInstance(project).getDocument(scenario.getContainingFile());
    return document == null ? -1 : document.getLineNumber(offset) + 1;
  }

  /**
   * A blank or whitespace-only name becomes "Scenario on line N", with N taken from
   * getScenarioStartLine. The assert expects a document to exist, because -1 would trip it when
   * assertions are enabled.
   */
  public static @NotNull String getScenarioName(@NotNull GherkinStepsHolder element) {
    String scenarioName = element.getScenarioName();
    if (StringUtil.isEmptyOrSpaces(scenarioName)) {
      int line = BehatUtil.getScenarioStartLine(element.getProject(), element);
      assert line > 0;
      return "Scenario on line " + line;
    }
    return scenarioName;
  }

  public static void showErrorNotification(final @NotNull Project project,
                                           @NlsContexts.NotificationTitle final @NotNull String title,
                                           @NlsContexts.NotificationContent final @NotNull String message) {
    NOTIFICATION_GROUP.createNotification(title, message, NotificationType.ERROR).notify(project);
  }

  /**
   * Linear scan over getScenarioName results, so when names repeat the first scenario wins.
   * Returns null for non-Gherkin files or when nothing matches.
   */
  public static @Nullable GherkinStepsHolder findScenarioByName(final @NotNull PsiFile file, @NotNull String scenarioName) {
    GherkinStepsHolder[] scenarios = BehatUtil.findAllScenarios(file);
    if (scenarios != null) {
      for (GherkinStepsHolder scenario : scenarios) {
        if (StringUtil.equals(scenarioName, BehatUtil.getScenarioName(scenario))) {
          return scenario;
        }
      }
    }
    return null;
  }

  /**
   * Returns false without a walk when the interface is null. Otherwise it compares each supertype
   * to the interface by identity, and the callback returns false to stop the walk at the first
   * hit.
   */
  public static boolean isContextClass(final @Nullable PhpClass contextInterface, @NotNull PhpClass clazz) {
    if (contextInterface == null) {
      return false;
    }

    Ref<Boolean> isSuperClassRef = new Ref<>(false);
    PhpClassHierarchyUtils.processSupers(
      clazz, false, false, superClass -> {
        if (superClass == contextInterface) {
          isSuperClassRef.set(true);
        }
        // stop walking the hierarchy once the interface is found
        return !isSuperClassRef.get();
      });
    return isSuperClassRef.get();
  }

  /**
   * True for every holder except a scenario flagged as a background section.
   */
  public static boolean isRunnableStepHolder(@NotNull GherkinStepsHolder holder) {
    return !(holder instanceof GherkinScenario) || !((GherkinScenario)holder).isBackground();
  }
}
