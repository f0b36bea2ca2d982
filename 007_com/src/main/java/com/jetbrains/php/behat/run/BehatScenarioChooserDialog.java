/*
 * Dialog for picking one scenario by its display name. Scenarios passed to the constructor are
 * indexed by BehatUtil.getScenarioName, and the base chooser then works through getList,
 * getInstanceByName and getElementName.
 */
package com.jetbrains.php.behat.run;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.behat.BehatBundle;
import com.jetbrains.php.behat.BehatUtil;
import com.jetbrains.php.phpunit.PhpPsiChooserDialog;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.GherkinStepsHolder;

public class BehatScenarioChooserDialog extends PhpPsiChooserDialog<GherkinStepsHolder> {
  /**
   * Keyed by scenario name; when two scenarios share a name, the one inserted last replaces the
   * earlier one.
   */
  private final Map<String, GherkinStepsHolder> myScenarios = new THashMap<String, GherkinStepsHolder>();

  public Collection<GherkinStepsHolder> getList() {
    return myScenarios.values();
  }

  @Nullable
  @Override
  public GherkinStepsHolder getInstanceByName(String name) {
    // Linear scan with a null-tolerant comparison; an unknown name, or null with no null key,
    // returns null.
    for (Map.Entry<String, GherkinStepsHolder> entry : myScenarios.entrySet()) {
      if (StringUtil.equals(entry.getKey(), name)) {
        return entry.getValue();
      }
    }
    return null;
  }

  @Override
  protected String getElementName(@NotNull GherkinStepsHolder element) {
    return BehatUtil.getScenarioName(element);
  }

  public BehatScenarioChooserDialog(GherkinStepsHolder[] scenarios, Condition<GherkinStepsHolder> condition, JComponent c,
                                    @Nullable String preselectedScenarioName) {
    super(c, BehatBundle.message("php.behat.run.configuration.ui.choose.scenario.dialog.title"));
    for (GherkinStepsHolder scenario : scenarios) {
      myScenarios.put(BehatUtil.getScenarioName(scenario), scenario);
    }
    // Runs after every scenario is in the map, so the base class receives the filter condition and
    // preselected name only once the map is complete.
    super.initialization(condition, preselectedScenarioName);
  }
}
