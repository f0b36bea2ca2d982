/*
 * Settings editor for a Docker Compose deployment configuration, with fields for the compose
 * files, the services to run, environment variables and a force-build flag. resetEditorFrom copies
 * a configuration into these fields and applyEditorTo writes them back, each through a helper per
 * field. The services field's add button opens a popup of the service names found in the current
 * compose files. Those names are parsed lazily when the popup opens and cached together with the
 * file list they came from. A change to the compose files field drops that cache, so the next
 * popup parses the files again.
 */
package com.intellij.docker.deployment.ui;

import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.agent.settings.DockerEnvVarImpl;
import com.intellij.docker.compose.configuration.beans.DockerComposeConfigurationParser;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.v1.DockerComposeConfigurationV1;
import com.intellij.docker.compose.configuration.beans.v2.DockerComposeConfigurationV2;
import com.intellij.docker.deploymentSource.DockerComposeDeploymentSourceType;
import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.fields.ExpandableTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.IconUtil;
import com.intellij.util.ui.EmptyIcon;
import com.intellij.util.ui.JBUI;

import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerComposeDeploymentEditor extends SettingsEditor<DockerDeploymentConfiguration> {
  /**
   * Blank icon for services that are not selected, so only the selected entries in the popup show
   * the checked mark.
   */
  private static final Icon ICON_UNCHECKED = JBUI.scale(EmptyIcon.create(12));

  @NotNull
  private final Project myProject;
  /**
   * The field types below are base types, but createUIComponents assigns subclasses to them, and
   * the typed getters further down cast back to those subclasses.
   */
  private JPanel myMainPanel;
  private TextFieldWithBrowseButton myComposeFilesField;
  private TextFieldWithBrowseButton myServicesField;
  private TextFieldWithBrowseButton myEnvVarsField;
  private JCheckBox myForceBuild;

  /**
   * Cached services list as derived from the compose files.
   */
  private List<String> myLastServices;

  /**
   * Set of compose files {@link #myLastServices} was computed from.
   */
  private List<String> myLastComposeFiles;


  public DockerComposeDeploymentEditor(@NotNull Project project) {
    myProject = project;
    // Must run before the listeners are added, because setupUI is what creates the fields they are
    // attached to.
    setupUI();
    // Only invalidates the cached services; no compose file is parsed until the popup is opened.
    getComposeFilesField().addChangeListener(e -> handleSourceFilesChanged());
    getServicesField().addActionListener(e -> showServicesPopup());
  }

  @Override
  protected void resetEditorFrom(@NotNull DockerDeploymentConfiguration configuration) {
    resetComposeFilesFrom(configuration);
    // The services text is rebuilt from the stored list, so a list with entries reads like "web,
    // db,".
    getServicesField().setServices(configuration.getServices());
    resetEnvVarsFrom(configuration);
    myForceBuild.setSelected(DockerComposeDeploymentSourceType.getInstance().isForceBuild(configuration));
  }

  @Override
  protected void applyEditorTo(@NotNull DockerDeploymentConfiguration configuration) throws ConfigurationException {
    applyComposeFilesTo(configuration);
    // Services come from parsing the free text, so whatever the user typed or toggled in the popup
    // is stored as separate names.
    configuration.setServices(getServicesField().getParsedServices());
    applyEnvVarsTo(configuration);
    DockerComposeDeploymentSourceType.getInstance().applyForceBuild(configuration, myForceBuild.isSelected());
  }

  @NotNull
  @Override
  protected JComponent createEditor() {
    return myMainPanel;
  }

  private void resetComposeFilesFrom(@NotNull DockerDeploymentConfiguration configuration) {
    List<String> storedPaths = new LinkedList<>();
    // The primary source file goes first and the secondary files follow, so the field shows them
    // in stored order.
    storedPaths.add(configuration.getSourceFilePath());
    storedPaths.addAll(configuration.getSecondarySourceFiles());
    // Blank entries and paths that the project helper cannot resolve (null) are dropped, and the
    // rest become absolute paths.
    List<String> absolutePaths = storedPaths.stream()
      .filter(path -> !StringUtil.isEmptyOrSpaces(path))
      .map(path -> DockerDeploymentConfiguration.ProjectAwareHelper.getSourceFile(myProject, path))
      .filter(Objects::nonNull)
      .map(File::getAbsolutePath)
      .collect(Collectors.toList());
    getComposeFilesField().setConfigurationFiles(absolutePaths);
  }

  private void applyComposeFilesTo(@NotNull DockerDeploymentConfiguration configuration) {
    final List<File> allFiles = getComposeFilesField().getConfigurationFiles().stream()
      .map(Paths::get)
      .map(Path::toFile)
      .collect(Collectors.toList());
    // The helper receives the full file list in field order and decides how it is split into
    // primary and secondary files.
    DockerDeploymentConfiguration.ProjectAwareHelper.setManySourceFiles(myProject, configuration, allFiles);
  }

  private void applyEnvVarsTo(@NotNull DockerDeploymentConfiguration configuration) {
    // Each name/value pair becomes one DockerEnvVarImpl, in the order the env field returns them.
    List<DockerEnvVarImpl> envVars = getEnvVarsField().getEnvs().entrySet().stream()
      .map(e -> new DockerEnvVarImpl(e.getKey(), e.getValue()))
      .collect(Collectors.toList());
    configuration.setEnvVars(envVars);
  }

  private void resetEnvVarsFrom(@NotNull DockerDeploymentConfiguration configuration) {
    // A LinkedHashMap keeps the configuration's variable order; if two variables share a name, the
    // later value wins and only one entry remains.
    Map<String, String> envVars = new LinkedHashMap<>();
    configuration.getEnvVars().forEach(variable -> {
      envVars.put(variable.getName(), variable.getValue());
    });
    getEnvVarsField().setEnvs(envVars);
  }

  // region UI methods

  private void createUIComponents() {
    myComposeFilesField = new ComposeFilesTextFieldEx(myProject);
    myServicesField = new ServicesField();
    myEnvVarsField = new EnvironmentVariablesTextFieldWithBrowseButton();
  }

  /**
   * Builds the editor panel; the custom fields are created by {@link #createUIComponents()} first.
   */
  private void setupUI() {
    createUIComponents();
    JPanel panel = new JPanel();
    myMainPanel = panel;
    // Five rows by two columns: labels sit in column 0, fields in column 1, and the spacer in row
    // 4 takes up the remaining height.
    panel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel.add(new Spacer(), new GridConstraints(4, 1, 1, 1, 0, 2, 1, 6, null, null, null));
    panel.add(myComposeFilesField, new GridConstraints(0, 1, 1, 1, 0, 1, 6, 0, null, null, null));
    JLabel composeFilesLabel = new JBLabel();
    composeFilesLabel.setText("Compose file(s):");
    panel.add(composeFilesLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    panel.add(myServicesField, new GridConstraints(1, 1, 1, 1, 0, 1, 6, 0, null, null, null));
    JLabel servicesLabel = new JBLabel();
    servicesLabel.setText("Service(s):");
    panel.add(servicesLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    panel.add(myEnvVarsField, new GridConstraints(2, 1, 1, 1, 0, 1, 6, 0, null, null, null));
    JLabel envVarsLabel = new JBLabel();
    envVarsLabel.setText("Environment variables:");
    panel.add(envVarsLabel, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    JCheckBox forceBuild = new JCheckBox();
    myForceBuild = forceBuild;
    forceBuild.setText("Force build");
    forceBuild.setToolTipText("Build images before starting containers");
    // The checkbox has no label of its own in column 1; its text serves as the label.
    panel.add(forceBuild, new GridConstraints(3, 0, 1, 1, 8, 0, 3, 0, null, null, null));
  }

  public JComponent getRootComponent() {
    return myMainPanel;
  }

  private DockerComposeFilesTextField getComposeFilesField() {
    // The cast holds because createUIComponents assigns a ComposeFilesTextFieldEx, which extends
    // DockerComposeFilesTextField.
    return (DockerComposeFilesTextField)myComposeFilesField;
  }

  private ServicesField getServicesField() {
    return (ServicesField)myServicesField;
  }

  private EnvironmentVariablesTextFieldWithBrowseButton getEnvVarsField() {
    return (EnvironmentVariablesTextFieldWithBrowseButton)myEnvVarsField;
  }

  private void handleSourceFilesChanged() {
    List<String> composeFilesNow = getComposeFiles();
    // The cache is cleared only when one exists and the file list now differs. A first edit before
    // any popup has been opened leaves nothing to clear.
    if (myLastComposeFiles != null && !myLastComposeFiles.equals(composeFilesNow)) {
      myLastComposeFiles = null;
      myLastServices = null;
    }
  }

  /**
   * Gets current compose files list and tries to retrive list of available services.
   * If source files set has been changed after previous change, new try will be make to collect currently available services
   * before popup showed.
   */
  private List<String> refreshServices() {
    List<String> composeFilesNow = getComposeFiles();
    // Example: on the first popup the cache is null, so the files are parsed. A second popup with
    // the same files reuses that list, and any change to the file list triggers a new parse.
    if (myLastComposeFiles == null || !myLastComposeFiles.equals(composeFilesNow)) {
      myLastComposeFiles = composeFilesNow;
      myLastServices = recomputeServices(composeFilesNow);
    }
    return myLastServices;
  }

  /**
   * When user hits the add button, shows popup underneath with list of all possible services as found in the current compose files.
   */
  private void showServicesPopup() {
    List<String> allServices = refreshServices();
    // The selection is captured once, so the check icons show the state at the moment the popup
    // opened.
    List<String> selectedServices = getServicesField().getParsedServices();
    ListPopup popup = JBPopupFactory.getInstance()
      .createListPopup(new BaseListPopupStep<String>("Toggle Service", allServices) {
        @Override
        public PopupStep onChosen(String selectedValue, boolean finalChoice) {
          // doFinalStep closes the popup and then runs the toggle, so each opening of the popup
          // changes exactly one service.
          return doFinalStep(() -> getServicesField().toggleService(selectedValue));
        }

        @Override
        public Icon getIconFor(String value) {
          return selectedServices.contains(value) ? AllIcons.Actions.Checked : ICON_UNCHECKED;
        }
      });
    // The popup is anchored under the field's add button, which is what triggers it.
    popup.showUnderneathOf(getServicesField().getButton());
  }

  private List<String> getComposeFiles() {
    return getComposeFilesField().getConfigurationFiles();
  }

  private static class ComposeFilesTextFieldEx extends DockerComposeFilesTextField {
    public ComposeFilesTextFieldEx(@NotNull Project project) {
      super(project);
      // Only files can be picked, not folders.
      setAllowToChoseFolders(false);
    }

    /**
     * Left empty so that no path completion is installed on this field.
     */
    @Override
    protected void installPathCompletion(FileChooserDescriptor fileChooserDescriptor) {
    }

    @NotNull
    @Override
    protected String getPresentation(@NotNull List<String> configurationFiles) {
      String result = super.getPresentation(configurationFiles);
      // Appends a "; " separator after non-empty text unless it already ends with ";". For
      // example, "a.yml" is shown as "a.yml; ", while an empty list stays "".
      if (!result.isEmpty() && !result.trim().endsWith("; ".trim())) {
        result += "; ";
      }
      return result;
    }
  }

  private static class ServicesField extends TextFieldWithBrowseButton {
    public ServicesField() {
      // The expandable editor uses the same parse and join rules as the single-line text, so both
      // views round-trip the same service list.
      super(new ExpandableTextField(
        text -> parseServices(text),
        services -> joinServices(services)
      ));

      // The browse button shows a plus icon and opens the services popup instead of a file
      // chooser.
      getButton().setIcon(IconUtil.getAddIcon());
    }

    @NotNull
    public List<String> getParsedServices() {
      // Returns a new mutable list, which toggleService relies on when it adds or removes names;
      // blank text yields an empty list.
      final List<String> result = new LinkedList<>();
      final String fullText = getText().trim();
      if (!fullText.isEmpty()) {
        result.addAll(parseServices(fullText));
      }
      return result;
    }

    public void setServices(@NotNull List<String> services) {
      setText(services.isEmpty() ? "" : joinServices(services));
    }

    public void toggleService(@NotNull String service) {
      final List<String> all = getParsedServices();
      // List.remove(Object) removes only the first occurrence. Example: "web, db," with db toggled
      // becomes [web], which is written back as "web,".
      if (all.contains(service)) {
        all.remove(service);
      }
      else {
        all.add(service);
      }
      setServices(all);
    }

    @NotNull
    private static String joinServices(@NotNull List<String> services) {
      final String result = services.stream().filter(ServicesField::hasSomeText).collect(Collectors.joining(", "));
      // Blank names are skipped and a trailing comma is added. For example, [web, db] gives "web,
      // db,", while an empty list gives "" with no comma.
      return result.isEmpty() ? result : result + ",";
    }

    @NotNull
    private static List<String> parseServices(@NotNull String text) {
      if (StringUtil.isEmptyOrSpaces(text)) {
        return Collections.emptyList();
      }

      // Splits on any run of whitespace, ';' or ','. For example, "web; db,,cache" gives [web, db,
      // cache]. A leading separator would produce an empty first token, which the filter removes.
      return Arrays.stream(text.split("(\\s|[;,])+")).filter(ServicesField::hasSomeText).collect(Collectors.toList());
    }

    private static boolean hasSomeText(@Nullable String text) {
      return !StringUtil.isEmptyOrSpaces(text);
    }
  }

  private static class ServiceCollector implements DockerComposeConfiguration.Visitor<Void> {
    /**
     * The set removes names repeated across several compose files and keeps them in first-seen
     * order.
     */
    private final LinkedHashSet<String> myServices = new LinkedHashSet<>();

    public List<String> getAllServices() {
      return new ArrayList<>(myServices);
    }

    @Override
    public Void visit(@NotNull DockerComposeConfigurationV1 configuration) {
      // Only the keys of the services map are collected, since the keys are the service names.
      return registerServices(configuration.getServices());
    }

    @Override
    public Void visit(@NotNull DockerComposeConfigurationV2 configuration) {
      return registerServices(configuration.getServices());
    }

    private Void registerServices(Map<String, ?> services) {
      myServices.addAll(services.keySet());
      // Returns null because the visitor is typed Void and produces no value.
      return null;
    }
  }

  @NotNull
  private static List<String> recomputeServices(@NotNull List<String> composeFiles) {
    ServiceCollector collector = new ServiceCollector();
    // Files are read in field order, so services from earlier files appear first in the popup.
    for (String nextFile : composeFiles) {
      DockerComposeConfiguration nextBean;
      try {
        nextBean = DockerComposeConfigurationParser.newInstance().parseBean(nextFile, true);
      }
      catch (IOException ignored) {
        // A file that fails to parse is skipped, and the services from the remaining files are
        // still returned.
        continue;
      }
      nextBean.accept(collector);
    }
    // Example: if the first file defines web and db and the second defines db and cache, the
    // result is [web, db, cache].
    return collector.getAllServices();
  }

  // end-region

}
