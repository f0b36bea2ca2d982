/*
 * Shows in the PhpSpec settings form which spec prefixes apply, read from the suites section of
 * the selected YAML configuration file. A path listener registered in the constructor recomputes
 * the prefixes whenever the configuration path changes. apply stores the current list in the
 * project's PhpSpecSettingsManager, reset loads it back, and isModified compares the two lists.
 */
package com.jetbrains.php.phpspec;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.HashSet;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.ui.PhpTestAdditionalInfoComponent;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkBaseConfigurableForm;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.yaml.YAMLFileType;
import org.jetbrains.yaml.YAMLUtil;
import org.jetbrains.yaml.psi.YAMLFile;
import org.jetbrains.yaml.psi.YAMLKeyValue;
import org.jetbrains.yaml.psi.YAMLMapping;
import org.jetbrains.yaml.psi.YAMLValue;

public class PhpSpecInfoComponent implements PhpTestAdditionalInfoComponent {
  private static final String DEFAULT_PREFIX = "spec";
  private static final List<String> DEFAULT_PREFIXES = ContainerUtil.immutableList(DEFAULT_PREFIX);

  private JPanel myComponent;
  private JBLabel myPrefixList;
  private Project myProject;
  /**
   * Prefixes currently shown; it starts as the default list, matching the label's initial text, so
   * comparisons work before any path is chosen.
   */
  private List<String> myPrefixes = DEFAULT_PREFIXES;

  public PhpSpecInfoComponent(@NotNull final Project project, @NotNull PhpTestFrameworkBaseConfigurableForm form) {
    myProject = project;
    myComponent = new JPanel(new BorderLayout());

    JBLabel label = new JBLabel(PhpSpecBundle.message("php.phpspec.config.prefix.label"));
    label.setBorder(JBUI.Borders.empty(0, 5, 0, 0));
    myPrefixList = new JBLabel(DEFAULT_PREFIX);
    myPrefixList.setBorder(JBUI.Borders.empty(0, 5, 0, 0));

    myComponent.add(label, BorderLayout.WEST);
    myComponent.add(myPrefixList, BorderLayout.CENTER);

    // Each change of the configuration file path reparses that file for prefixes.
    form.addConfigurationPathListener(new PhpTestFrameworkBaseConfigurableForm.PhpFilePathUpdateListener() {
      @Override
      public void onFileUpdated(@NotNull String path) {
        updatePrefixes(project, path);
      }
    });
  }

  private void updatePrefixes(@NotNull Project project, @NotNull String newPath) {
    // An empty path resets to the default list; a non-empty path is parsed, and the label is only
    // rewritten when the parsed list differs from the current one.
    if (StringUtil.isNotEmpty(newPath)) {
      List<String> newPrefixes = getSpecPrefix(project, newPath);
      if (!myPrefixes.equals(newPrefixes)) {
        updatePrefixes(newPrefixes);
      }
    }
    else {
      updatePrefixes(DEFAULT_PREFIXES);
    }
  }

  private void updatePrefixes(@NotNull List<String> newPrefixes) {
    // Field and label change together because apply and isModified read the field while the user
    // sees the label.
    myPrefixes = newPrefixes;
    myPrefixList.setText(StringUtil.join(newPrefixes, ", "));
  }

  // Collects the spec_prefix of every suite in a YAML config, falling back to the default prefix.
  @NotNull
  private static List<String> getSpecPrefix(@NotNull Project project, @Nullable String path) {
    PsiFile psiFile = PhpRunUtil.findPsiFile(project, path);
    // Files that cannot be found or are not YAML fall through to the default list.
    if (psiFile != null && psiFile.getFileType() == YAMLFileType.YML) {
      // A set merges duplicates across suites: two suites without spec_prefix contribute a single
      // "spec".
      final Set<String> prefixes = new HashSet<>();

      for (YAMLKeyValue keyValue : YAMLUtil.getTopLevelKeys((YAMLFile)psiFile)) {
        if ("suites".equals(keyValue.getKeyText())) {
          YAMLValue suites = keyValue.getValue();
          if (suites instanceof YAMLMapping) {
            for (YAMLKeyValue suite : ((YAMLMapping)suites).getKeyValues()) {
              YAMLValue value = suite.getValue();

              // Suites whose value is not a mapping are skipped and contribute no prefix.
              if (value instanceof YAMLMapping) {
                YAMLKeyValue spec_prefix = ((YAMLMapping)value).getKeyValueByKey("spec_prefix");
                // A missing or empty spec_prefix counts as the default prefix.
                prefixes.add(spec_prefix == null || StringUtil.isEmpty(spec_prefix.getValueText())
                             ? DEFAULT_PREFIX
                             : spec_prefix.getValueText());
              }
            }
          }
        }
      }

      // With no contributing suite, for example no suites key, the default list is returned;
      // otherwise the set is sorted so list equality does not depend on hash order, e.g. prefixes
      // "b" and "a" give [a, b].
      if (!prefixes.isEmpty()) {
        List<String> result = ContainerUtil.newArrayList(prefixes);
        ContainerUtil.sort(result);
        return result;
      }
    }

    return DEFAULT_PREFIXES;
  }

  @Override
  public @NotNull JComponent getComponent() {
    return myComponent;
  }

  @Override
  public void apply(@NotNull PhpTestFrameworkConfiguration state) {
    // The state argument is not read; prefixes are stored project-wide in the settings manager.
    PhpSpecSettingsManager.getInstance(myProject).setPrefixes(myPrefixes);
  }

  @Override
  public void reset(@NotNull PhpTestFrameworkConfiguration state) {
    updatePrefixes(PhpSpecSettingsManager.getInstance(myProject).getPrefixes());
  }

  @Override
  public boolean isModified(@NotNull PhpTestFrameworkConfiguration state) {
    return !myPrefixes.equals(PhpSpecSettingsManager.getInstance(myProject).getPrefixes());
  }
}
