/*
 * Keeps per-project settings for PHP @throws analysis: the call-tree analysis depth, a set of
 * fully qualified exception names treated as unchecked, and a skip-constant-params flag. The
 * platform saves these to php.xml through the nested State bean. The depth and the exception set
 * are also mirrored in deprecated PhpCodeStyleSettings fields. Their getters first pull the
 * code-style values into the state, and their setters write both places so the two stay in step.
 * The skip-constant-params flag lives only in State.
 */
package com.jetbrains.php.config;

import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.XCollection;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@com.intellij.openapi.components.State(
        name = "PhpAnalysisConfiguration",
        storages = { @Storage("php.xml") }
)
public class PhpAnalysisConfiguration implements PersistentStateComponent<PhpAnalysisConfiguration.State> {
  // Starting depth of a new State; the setters here accept any int.
  public static final int ACCEPTABLE_CALL_TREE_ANALYSIS_DEPTH = 1;
  public static final int MAX_CALL_TREE_ANALYSIS_DEPTH = 3;

  // PHP class names with a leading backslash, matched exactly against entries in the unchecked
  // set.
  public static final String RUNTIME_EXCEPTION = "\\RuntimeException";
  public static final String LOGIC_EXCEPTION = "\\LogicException";

  private final Project myProject;

  public static PhpAnalysisConfiguration getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PhpAnalysisConfiguration.class);
  }

  public PhpAnalysisConfiguration(@NotNull Project project) {
    myProject = project;
  }

  // loadState replaces this whole object, so accessors read it at call time rather than caching
  // its parts.
  private State myState = new State();

  @NotNull
  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    myState = state;
  }

  // The platform calls this when php.xml has no saved state. It copies the depth from code style
  // and trims the default set of three names: with both code-style ignore flags false, only \Error
  // is left.
  public void noStateLoaded() {
    State state = getState();

    PhpCodeStyleSettings settings = CodeStyle.getSettings(myProject).getCustomSettings(PhpCodeStyleSettings.class);
    state.setCallTreeAnalysisDepth(settings.PHPDOC_THROWS_CALL_TREE_ANALYSIS_DEPTH);
    Set<String> uncheckedExceptions = state.getUncheckedExceptions();
    if (!settings.PHPDOC_THROWS_IGNORE_RUNTIME_EXCEPTIONS) {
      uncheckedExceptions.remove(RUNTIME_EXCEPTION);
    }
    if (!settings.PHPDOC_THROWS_IGNORE_LOGIC_EXCEPTIONS) {
      uncheckedExceptions.remove(LOGIC_EXCEPTION);
    }
  }


  // The depth is overwritten from code style before it is returned, so the code-style field wins
  // over a loaded value: php.xml with 2 and code style with 3 gives 3, and the state keeps 3.
  public int getCallTreeAnalysisDepth() {
    migrateCallTreeAnalysisDepth();
    return getState().getCallTreeAnalysisDepth();
  }

  private void migrateCallTreeAnalysisDepth() {
    PhpCodeStyleSettings settings = CodeStyle.getSettings(myProject).getCustomSettings(PhpCodeStyleSettings.class);
    getState().setCallTreeAnalysisDepth(settings.PHPDOC_THROWS_CALL_TREE_ANALYSIS_DEPTH);
  }

  // Code style is written first so that the next getter's migration reads back this same value
  // instead of the old one.
  public void setCallTreeAnalysisDepth(int callTreeAnalysisDepth) {
    setOldCallTreeAnalysisDepth(callTreeAnalysisDepth);
    getState().setCallTreeAnalysisDepth(callTreeAnalysisDepth);
  }


  private void setOldCallTreeAnalysisDepth(int callTreeAnalysisDepth) {
    PhpCodeStyleSettings settings = CodeStyle.getSettings(myProject).getCustomSettings(PhpCodeStyleSettings.class);

    //noinspection deprecation
    settings.PHPDOC_THROWS_CALL_TREE_ANALYSIS_DEPTH = callTreeAnalysisDepth;
  }

  @NotNull
  public Set<String> getUncheckedExceptions() {
    migrateUncheckedExceptions();
    // Migration mutates the stored set in place; the wrapper is a read-only view of that set, not
    // a copy.
    return Collections.unmodifiableSet(getState().getUncheckedExceptions());
  }

  // This only removes: a false code-style flag drops its exception, but a true flag does not add a
  // missing one back.
  private void migrateUncheckedExceptions() {
    PhpCodeStyleSettings settings = CodeStyle.getSettings(myProject).getCustomSettings(PhpCodeStyleSettings.class);

    Set<String> uncheckedExceptions = getState().getUncheckedExceptions();

    if (!settings.PHPDOC_THROWS_IGNORE_RUNTIME_EXCEPTIONS) {
      uncheckedExceptions.remove(RUNTIME_EXCEPTION);
    }

    if (!settings.PHPDOC_THROWS_IGNORE_LOGIC_EXCEPTIONS) {
      uncheckedExceptions.remove(LOGIC_EXCEPTION);
    }
  }

  public void setUncheckedExceptions(@NotNull Set<String> uncheckedExceptions) {
    setOldUncheckedExceptions(uncheckedExceptions);
    getState().setUncheckedExceptions(uncheckedExceptions);
  }

  // Only the two named exceptions have code-style flags; other entries such as \Error live only in
  // the state.
  private void setOldUncheckedExceptions(@NotNull Set<String> uncheckedExceptions) {
    PhpCodeStyleSettings settings = CodeStyle.getSettings(myProject).getCustomSettings(PhpCodeStyleSettings.class);

    //noinspection deprecation
    settings.PHPDOC_THROWS_IGNORE_RUNTIME_EXCEPTIONS = uncheckedExceptions.contains(RUNTIME_EXCEPTION);
    //noinspection deprecation
    settings.PHPDOC_THROWS_IGNORE_LOGIC_EXCEPTIONS = uncheckedExceptions.contains(LOGIC_EXCEPTION);
  }

  /** The skip-constant-params option of the Analysis tab. */
  public boolean getSkipConstantParams() {
    return myState.isSkipConstantParams();
  }

  public void setSkipConstantParams(boolean skipConstantParams) {
    myState.setSkipConstantParams(skipConstantParams);
  }

  public static class State {
    private int myCallTreeAnalysisDepth = ACCEPTABLE_CALL_TREE_ANALYSIS_DEPTH;
    /**
     * Three names by default; the set must accept removal, since migration removes entries from
     * it.
     */
    private Set<String> myUncheckedExceptions = ContainerUtil.newTroveSet(RUNTIME_EXCEPTION, LOGIC_EXCEPTION, "\\Error");

    private boolean mySkipConstantParams;

    /**
     * The names in these annotations are the attribute and element names stored in php.xml.
     */
    @Attribute("skip_constant_params")
    public boolean isSkipConstantParams() {
      return mySkipConstantParams;
    }

    public void setSkipConstantParams(boolean skipConstantParams) {
      mySkipConstantParams = skipConstantParams;
    }

    @Attribute("call_tree_analysis_depth")
    public int getCallTreeAnalysisDepth() {
      return myCallTreeAnalysisDepth;
    }

    public void setCallTreeAnalysisDepth(int callTreeAnalysisDepth) {
      myCallTreeAnalysisDepth = callTreeAnalysisDepth;
    }

    /**
     * Saved as an unchecked_exceptions element holding one fqn child per entry.
     */
    @XCollection(propertyElementName = "unchecked_exceptions", elementName = "fqn")
    @NotNull
    public Set<String> getUncheckedExceptions() {
      return myUncheckedExceptions;
    }

    public void setUncheckedExceptions(@NotNull Set<String> uncheckedExceptions) {
      myUncheckedExceptions = uncheckedExceptions;
    }
  }
}
