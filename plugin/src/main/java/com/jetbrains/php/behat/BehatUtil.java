/*
 * Helpers that find the scenarios of a Gherkin feature file, name them, and resolve the Behat
 * context type from the PHP index. findScenarioByName ties the scenario helpers together: it walks
 * the steps holders from findAllScenarios and compares the requested name with getScenarioName.
 * For an untitled scenario, getScenarioName builds a line-based label from getScenarioStartLine.
 * isContextClass is meant to take the type returned by getContextInterface and checks whether a
 * class has it among its supertypes. Error notifications all go through one shared group tied to
 * the Run tool window.
 */
package com.jetbrains.php.behat;

import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.GherkinElementType;
import org.jetbrains.plugins.cucumber.psi.GherkinFeature;
import org.jetbrains.plugins.cucumber.psi.GherkinFileType;
import org.jetbrains.plugins.cucumber.psi.GherkinScenario;
import org.jetbrains.plugins.cucumber.psi.GherkinScenarioOutline;
import org.jetbrains.plugins.cucumber.psi.GherkinStepsHolder;
import org.jetbrains.plugins.cucumber.psi.GherkinTokenTypes;

public class BehatUtil {
  /**
   * Single group reused by showErrorNotification, so every Behat error balloon is shown against
   * the Run tool window.
   */
  @NotNull public static final NotificationGroup NOTIFICATION_GROUP =
    NotificationGroup.toolWindowGroup("Behat", ToolWindowId.RUN, false);
  @NotNull public static final String BEHAT_HELPER_SCRIPT_NAME = "behat.php";
  @NotNull public static final String BOOTSTRAP_DIR_NAME = "bootstrap";

  /**
   * @return scenarios declared in feature's body
   */
  @Nullable
  public static GherkinStepsHolder[] findAllScenarios(@NotNull PsiFile file) {
    // Only direct children of the first feature are returned. The result is null for a non-Gherkin
    // file or a file without a feature, so callers must check for null.
    if (file.getFileType() == GherkinFileType.INSTANCE) {
      GherkinFeature[] features = PsiTreeUtil.getChildrenOfType(file, GherkinFeature.class);
      if (features != null && features.length > 0) {
        return PsiTreeUtil.getChildrenOfType(features[0], GherkinStepsHolder.class);
      }
    }
    return null;
  }

  /**
   * Gives a 1-based line number, or -1 when the file has no document. Example: a keyword starting
   * on document line index 4 gives 5.
   */
  public static int getScenarioStartLine(@NotNull final Project project, @NotNull final GherkinStepsHolder scenario) {
    final GherkinElementType keywordToken = scenario instanceof GherkinScenarioOutline
                                            ? GherkinTokenTypes.SCENARIO_OUTLINE_KEYWORD
                                            : GherkinTokenTypes.SCENARIO_KEYWORD;
    PsiElement keyword = PhpPsiUtil.getChildOfType(scenario, keywordToken);
    // If the Scenario or Scenario Outline keyword token is missing, the holder's own start offset
    // is used instead.
    PsiElement startElement = keyword == null ? scenario : keyword;

    final int offset = startElement.getTextRange().getStartOffset();
    final PsiFile file = scenario.getContainingFile();
    final Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    return document == null ? -1 : 1 + document.getLineNumber(offset);
  }

  @NotNull
  public static String getScenarioName(@NotNull GherkinStepsHolder element) {
    String scenarioName = element.getScenarioName();
    if (StringUtil.isEmptyOrSpaces(scenarioName)) {
      int line = getScenarioStartLine(element.getProject(), element);
      assert (line > 0);
      return "Scenario on line " + line;
    }
    return scenarioName;
  }

  public static void showErrorNotification(@NotNull Project project, @NotNull String title, @NotNull String message) {
    NOTIFICATION_GROUP.createNotification(title, message, NotificationType.ERROR, null).notify(project);
  }

  @Nullable
  public static GherkinStepsHolder findScenarioByName(@NotNull PsiFile file, @NotNull String scenarioName) {
    GherkinStepsHolder[] scenarios = findAllScenarios(file);
    if (scenarios != null) {
      for (GherkinStepsHolder scenario : scenarios) {
        // The first scenario whose name matches wins, so when two scenarios share a name, the
        // later one can never be found.
        if (StringUtil.equals(scenarioName, getScenarioName(scenario))) {
          return scenario;
        }
      }
    }
    return null;
  }

  public static boolean isContextClass(@Nullable final PhpClass contextInterface, @NotNull PhpClass clazz) {
    if (contextInterface == null) {
      return false;
    }

    // A Ref holds the flag because the lambda cannot assign a local variable. Returning false from
    // the processor stops the supertype walk right after a match. The check compares identity, not
    // name.
    final Ref<Boolean> isSuperClassRef = new Ref<>(false);
    PhpClassHierarchyUtils.processSupers(clazz, false, false, aClass -> {
      if (aClass == contextInterface) {
        isSuperClassRef.set(true);
      }
      return !isSuperClassRef.get();
    });

    return isSuperClassRef.get();
  }

  /**
   * The Behat context root that the project's index holds (see BehatContextRoot for the order), or
   * null when it holds none.
   */
  @Nullable
  public static PhpClass getContextInterface(@NotNull Project project) {
    final PhpIndex index = PhpIndex.getInstance(project);
    // Roots are tried in enum order, and the first root with any indexed type wins. If several
    // types share that FQN, the collection's first element is returned.
    for (BehatContextRoot root : BehatContextRoot.values()) {
      final Collection<PhpClass> classes =
        root.isInterface() ? index.getInterfacesByFQN(root.getFqn()) : index.getClassesByFQN(root.getFqn());
      if (!classes.isEmpty()) {
        return classes.iterator().next();
      }
    }
    return null;
  }

  public static boolean isRunnableStepHolder(@NotNull GherkinStepsHolder holder) {
    // Background sections are steps holders too, but they are excluded. Every other holder,
    // including outlines, counts as runnable.
    return !(holder instanceof GherkinScenario) || !((GherkinScenario)holder).isBackground();
  }
}
