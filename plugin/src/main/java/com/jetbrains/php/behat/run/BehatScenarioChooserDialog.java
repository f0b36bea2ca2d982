/*
 * Lets the user pick one Behat scenario from a given set in a chooser dialog, with each scenario
 * keyed by its name. The constructor indexes every scenario by BehatUtil.getScenarioName and only
 * then calls initialization with the filter and preselected name. getInstanceByName maps a chosen
 * name back to its scenario.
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
   * Keyed by scenario name, so of two scenarios with the same name only the later one is kept.
   * THashMap has no fixed iteration order, so getList returns scenarios in no set order.
   */
  private final Map<String, GherkinStepsHolder> myScenarios = new THashMap<>();

  public BehatScenarioChooserDialog(GherkinStepsHolder[] scenarios,
                                    Condition<GherkinStepsHolder> filter,
                                    JComponent parent,
                                    @Nullable final String preSelection) {
    super(parent, BehatBundle.message("php.behat.run.configuration.ui.choose.scenario.dialog.title"));
    for (GherkinStepsHolder scenario : scenarios) {
      myScenarios.put(BehatUtil.getScenarioName(scenario), scenario);
    }
    initialization(filter, preSelection);
  }

  public Collection<GherkinStepsHolder> getList() {
    return myScenarios.values();
  }

  /**
   * Scans entries linearly with null-safe StringUtil.equals and returns null when no key matches.
   */
  @Override
  @Nullable
  public GherkinStepsHolder getInstanceByName(final String name) {
    for (Map.Entry<String, GherkinStepsHolder> scenario : myScenarios.entrySet()) {
      if (StringUtil.equals(scenario.getKey(), name)) {
        return scenario.getValue();
      }
    }
    return null;
  }

  @Override
  protected String getElementName(@NotNull GherkinStepsHolder element) {
    return BehatUtil.getScenarioName(element);
  }
}
