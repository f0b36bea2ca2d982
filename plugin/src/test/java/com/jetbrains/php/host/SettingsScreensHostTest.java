/*
 * Builds settings screens, tool windows and run configuration editors the way plugin.xml registers
 * them, in a project opened from a temporary folder, and drives them as a user would. Each test
 * creates the component, resets it from stored state, changes a control, applies, and then reads
 * the backing service. screen opens the project and creates the registered object, field reaches
 * private controls by walking named fields, row renders a tree row, and codeStylePage wraps a code
 * style provider. Files under .idea are written before screen is called.
 */
package com.jetbrains.php.host;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.components.impl.stores.ComponentStore;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.options.ex.ConfigurablesGroupBase;
import com.intellij.openapi.ui.MasterDetailsComponent;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsProvider;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.table.TableView;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.blade.BladeLanguage;
import com.jetbrains.php.blade.injection.BladeInjectionMappingService;
import com.jetbrains.php.completion.smartEnter.PhpSmartKeysConfiguration;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.config.PhpProjectConfigurableForm;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.PhpRuntimeConfiguration;
import com.jetbrains.php.config.servers.PhpServersWorkspaceStateComponent;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.phing.PhingBuildTarget;
import com.jetbrains.php.phing.PhingStateService;
import com.jetbrains.php.phpunit.PhpUnitFrameworkType;
import com.jetbrains.php.tools.quality.QualityToolProjectConfigurableForm;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Settings screens made from their plugin.xml entries in a project opened as the host opens one: open, reset, change, apply. */
class SettingsScreensHostTest {
  /** Opens the folder as the project and makes the screen that plugin.xml registers under the tag with that class. */
  static Object screen(Path dir, String tag, String className) throws Exception {
    // Writing a.php with only the PHP open tag and opening it makes dir the project later returned
    // by ExampleHost.project(). A second call in the same test rewrites that same file.
    ExampleHost.openFile(Files.writeString(dir.resolve("a.php"), "<?php\n"));
    ClassLoader loader = SettingsScreensHostTest.class.getClassLoader();
    // The class must be named by an entry under the tag, as instance, implementation or
    // factoryClass depending on the tag. A screen that plugin.xml does not register fails here,
    // with the class name as the message.
    assertTrue(ExampleHost.descriptorEntries(loader, tag).stream().anyMatch(e -> e.getAttribute("instance").equals(className) ||
                                                                                   e.getAttribute("implementation").equals(className) ||
                                                                                   e.getAttribute("factoryClass").equals(className)), className);
    return ExampleHost.create(tag, className, "", loader).instanceOrFail();
  }

  /** The value of a field along the path of field names, as the user sees the form's control. */
  static Object field(Object object, String... path) throws Exception {
    // Each name steps one level deeper, because the value found becomes the object searched for
    // the next name. For example: page, then its myForm, then that form's myTextForm, then its
    // myRawStartField.
    for (String name : path) {
      Field field = null;
      // The search starts at the runtime class and climbs the superclasses until one declares a
      // field with that name. A name found nowhere makes aClass null past Object and ends in a
      // NullPointerException.
      for (Class<?> aClass = object.getClass(); field == null; aClass = aClass.getSuperclass()) {
        field = Arrays.stream(aClass.getDeclaredFields()).filter(f -> f.getName().equals(name)).findFirst().orElse(null);
      }
      // Access checks are switched off so that private fields can be read.
      field.setAccessible(true);
      object = field.get(object);
    }
    return object;
  }

  @Test
  void bladeDelimiterAppliedReachesTheService(@TempDir Path dir) throws Exception {
    UnnamedConfigurable page = (UnnamedConfigurable)screen(dir, "projectConfigurable", "com.jetbrains.php.blade.ui.BladeConfigurable");
    // The component is created before reset so that the form fields the test later reaches already
    // exist.
    page.createComponent();
    page.reset();
    ((JTextField)field(page, "myForm", "myTextForm", "myRawStartField")).setText("[[");
    // Editing the raw-text start marks the page modified, and apply clears that. The service's
    // stored state must then hold the new delimiter.
    assertTrue(page.isModified());
    page.apply();
    assertFalse(page.isModified());
    assertEquals("[[", BladeInjectionMappingService.getInstance(ExampleHost.project()).getState().getRawTextBlockStart());
  }

  @Test
  void debugPageIsUnchangedAfterResetAndAppliesToTheService(@TempDir Path dir) throws Exception {
    UnnamedConfigurable page = (UnnamedConfigurable)screen(dir, "projectConfigurable", "com.jetbrains.php.debug.PhpDebugConfigurable");
    page.createComponent();
    page.reset();
    // A reset straight from stored state must leave nothing modified.
    assertFalse(page.isModified());
    ((AbstractButton)field(page, "myForm", "myBreakAtFirstLineCheckBox")).doClick();
    page.apply();
    assertTrue(PhpProjectDebugConfiguration.getInstance(ExampleHost.project()).getState().isBreakAtFirstLine());
  }

  @Test
  void phpSmartKeysArePartOfTheEditorsSmartKeysPage(@TempDir Path dir) throws Exception {
    UnnamedConfigurable page = (UnnamedConfigurable)screen(dir, "editorSmartKeysConfigurable", "com.jetbrains.php.completion.smartEnter.PhpSmartKeysConfigurable");
    page.reset();
    // PhpSmartKeysConfiguration.getInstance takes no project, so this setting outlives the test;
    // its old value is read first.
    boolean before = PhpSmartKeysConfiguration.getInstance().isSelectVariableNameWithoutDollar();
    ((AbstractButton)field(page, "mySelectVariableIdentifierWithoutDollar")).doClick();
    page.apply();
    // Comparing against the negated old value keeps the test independent of the default.
    assertEquals(!before, PhpSmartKeysConfiguration.getInstance().isSelectVariableNameWithoutDollar());
    // Restores the shared setting for later tests.
    PhpSmartKeysConfiguration.getInstance().setSelectVariableNameWithoutDollar(before);
  }

  @Test
  void everyRegisteredRunConfigurationHasAnEditor(@TempDir Path dir) throws Exception {
    // This call only opens the project. The phpdbg type is one registered entry, and the loop
    // below covers every configurationType entry.
    screen(dir, "configurationType", "com.jetbrains.php.run.phpdbg.PhpdbgDebugRunConfigurationType");
    for (Element entry : ExampleHost.descriptorEntries(getClass().getClassLoader(), "configurationType")) {
      ConfigurationType type = (ConfigurationType)ExampleHost.create("configurationType", entry.getAttribute("implementation"), "",
                                                                     getClass().getClassLoader()).instanceOrFail();
      for (ConfigurationFactory factory : type.getConfigurationFactories()) {
        // Each factory's template configuration goes through its own editor: the component is
        // built, the editor is reset from the configuration and applied back, and any exception
        // fails the test.
        RunConfiguration configuration = factory.createTemplateConfiguration(ExampleHost.project());
        SettingsEditor<RunConfiguration> editor = (SettingsEditor<RunConfiguration>)configuration.getConfigurationEditor();
        // The type's display name identifies which type lacks an editor.
        assertNotNull(editor, type.getDisplayName());
        editor.getComponent();
        editor.resetFrom(configuration);
        editor.applyTo(configuration);
      }
    }
  }

  @Test
  void phpAndQualityToolsPagesHaveTheirRegisteredChildPages(@TempDir Path dir) throws Exception {
    ConfigurablesGroupBase php = (ConfigurablesGroupBase)screen(dir, "projectConfigurable", "com.jetbrains.php.config.PhpProjectConfigurable");
    // The PHP page groups child pages, and Smarty is the only one expected under it.
    assertEquals(List.of("Smarty"), Stream.of(php.getConfigurables()).map(Configurable::getDisplayName).toList());
    // The quality tool pages come from an extension point and are compared by display name in list
    // order.
    assertEquals(List.of("PHP_CodeSniffer", "Mess Detector", "PHP CS Fixer", "Laravel Pint"),
                 QualityToolProjectConfigurableForm.EP_NAME.getExtensionList().stream().map(ep -> ep.displayName).toList());
  }

  @Test
  void phpPageIsUnchangedAfterResetAndKeepsAnExtensionSwitchedOff(@TempDir Path dir) throws Exception {
    UnnamedConfigurable page = (UnnamedConfigurable)screen(dir, "projectConfigurable", "com.jetbrains.php.config.PhpProjectConfigurable");
    page.createComponent();
    page.reset();
    assertFalse(page.isModified());
    ((PhpProjectConfigurableForm)field(page, "myForm")).setExtensions(Map.of("calendar", false));
    page.apply();
    assertEquals(false, PhpRuntimeConfiguration.getInstance(ExampleHost.project()).getExtensions().get("calendar"));
  }

  @Test
  void phpPageWarnsWhileACoreExtensionIsStillSwitchedOff(@TempDir Path dir) throws Exception {
    UnnamedConfigurable page = (UnnamedConfigurable)screen(dir, "projectConfigurable", "com.jetbrains.php.config.PhpProjectConfigurable");
    page.createComponent();
    page.reset();
    PhpProjectConfigurableForm form = (PhpProjectConfigurableForm)field(page, "myForm");
    // Switching date and hash off and then only date turns hash back on. The warning label must
    // stay visible while date remains switched off.
    form.setExtensions(Map.of("date", false, "hash", false));
    form.setExtensions(Map.of("date", false));
    assertTrue(((JComponent)field(form, "phpRuntimeTab", "myExtensionsValidationLabel")).isVisible());
  }

  @Test
  void phpPageAppliesTheComposerFileThatNowComesFirstAsTheMainOne(@TempDir Path dir) throws Exception {
    Path main = Files.writeString(dir.resolve("composer.json"), "{}");
    Path sub = Files.writeString(Files.createDirectories(dir.resolve("sub")).resolve("composer.json"), "{}");
    UnnamedConfigurable page = (UnnamedConfigurable)screen(dir, "projectConfigurable", "com.jetbrains.php.config.PhpProjectConfigurable");
    VirtualFile mainFile = LocalFileSystem.getInstance().findFileByPath(main.toString());
    // Before the page is built, the root composer.json is stored as the main config and the
    // sub-project's file is added as another config.
    ComposerDataService.getInstance(ExampleHost.project()).setConfigPathAndLibraryUpdateStatus(mainFile.getPath(), false);
    VirtualFile subFile = LocalFileSystem.getInstance().findFileByPath(sub.toString());
    ComposerConfigManager.getInstance(ExampleHost.project()).addConfig(subFile);
    page.createComponent();
    page.reset();
    // the user removes the main file's row and adds the file again, so the sub-project's file is first
    ListTableModel<VirtualFile> rows = ((TableView<VirtualFile>)field(page, "myForm", "myComposerFilesView", "tableView")).getListTableModel();
    // The rows start as main, sub; after removeRow(0) and addRow they are sub, main.
    rows.removeRow(0);
    rows.addRow(mainFile);
    assertTrue(page.isModified());
    page.apply();
    // The stored main config path must now be the sub file's.
    assertEquals(subFile.getPath(), ComposerDataService.getInstance(ExampleHost.project()).getConfigPath());
  }

  @Test
  void phingToolWindowShowsTheTargetsOfTheBuildFile(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("build.xml"), "<project name=\"p\" default=\"a\"><target name=\"a\"/><target name=\"deploy\"/></project>");
    ToolWindowFactory factory = (ToolWindowFactory)screen(dir, "toolWindow", "com.jetbrains.php.phing.ui.explorer.PhingToolWindowFactory");
    // The build file is registered with the Phing service before the tool window content is
    // created.
    PhingStateService.getInstance(ExampleHost.project()).addBuildFile(LocalFileSystem.getInstance().findFileByPath(file.toString()));
    ContentManager contents = new ContentManager();
    // The content manager is handed over through a supplier lambda, and the tree is then found
    // inside the first content added.
    factory.createToolWindowContent(ExampleHost.project(), () -> contents);
    JTree tree = UIUtil.findComponentOfType(contents.getContents()[0].getComponent(), JTree.class);
    // The root's first child is the build file node. Its children are the targets, expected in
    // file order: a, then deploy.
    Object buildFile = tree.getModel().getChild(tree.getModel().getRoot(), 0);
    List<String> targets = new ArrayList<>();
    for (int i = 0; i < tree.getModel().getChildCount(buildFile); i++) {
      // Each child is a tree node whose user object is a descriptor wrapping a PhingBuildTarget.
      targets.add(((PhingBuildTarget)((NodeDescriptor<?>)((DefaultMutableTreeNode)tree.getModel().getChild(buildFile, i)).getUserObject()).getElement()).getName());
    }
    assertEquals(List.of("a", "deploy"), targets);
  }

  @Test
  void serversPageListsTheStoredServerAndAppliesAnEdit(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve(".idea"));
    // One server, Local on localhost port 8080, is stored in .idea/php.xml before the project
    // opens.
    Files.writeString(dir.resolve(".idea/php.xml"), "<project version=\"4\"><component name=\"PhpProjectServersManager\"><servers>" +
                                                    "<server host=\"localhost\" id=\"1\" name=\"Local\" port=\"8080\"/></servers></component></project>");
    MasterDetailsComponent page = (MasterDetailsComponent)screen(dir, "projectConfigurable", "com.jetbrains.php.config.servers.PhpServersConfigurable");
    JComponent component = page.createComponent();
    page.reset();
    // After reset the details form shows the server, and its first text field holds the name.
    assertEquals("Local", UIUtil.findComponentOfType(component, JTextField.class).getText());
    // The first child of the page's root node is the stored server, and its configurable holds the
    // form with the host field.
    MasterDetailsComponent.MyNode server = (MasterDetailsComponent.MyNode)((MasterDetailsComponent.MyNode)field(page, "myRoot")).getChildAt(0);
    ((JTextField)field(server.getConfigurable(), "myConfigurable", "myConfigurableForm", "myHostField")).setText("example.test");
    // Apply writes the edited host through to the project configuration, while the tree row still
    // renders the name Local.
    page.apply();
    assertEquals("example.test", PhpProjectConfigurationFacade.getInstance(ExampleHost.project()).getServers().get(0).getHost());
    assertEquals("Local", row(component, 0).toString());
    // the Test Frameworks page's rows: the configuration's name, with its framework's icon
    MasterDetailsComponent frameworks = (MasterDetailsComponent)screen(dir, "projectConfigurable", "com.jetbrains.php.testFramework.PhpTestFrameworksConfigurable");
    frameworks.reset();
    SimpleColoredComponent framework = row(frameworks.createComponent(), 0);
    assertEquals("Local", framework.toString());
    assertEquals(PhpUnitFrameworkType.getInstance().getIcon(), framework.getIcon());
  }

  @Test
  void aServerRenamedAfterApplyKeepsItsStoredNameUntilTheNextApply(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve(".idea"));
    Files.writeString(dir.resolve(".idea/php.xml"), "<project version=\"4\"><component name=\"PhpProjectServersManager\"><servers>" +
                                                    "<server host=\"localhost\" id=\"1\" name=\"Local\" port=\"8080\"/></servers></component></project>");
    MasterDetailsComponent page = (MasterDetailsComponent)screen(dir, "projectConfigurable", "com.jetbrains.php.config.servers.PhpServersConfigurable");
    page.createComponent();
    page.reset();
    // The first apply stores the server as loaded. Renaming the node's configurable afterwards
    // changes only the page, so the stored name stays Local.
    page.apply();
    ((MasterDetailsComponent.MyNode)((MasterDetailsComponent.MyNode)field(page, "myRoot")).getChildAt(0)).getConfigurable().setDisplayName("Other");
    assertEquals("Local", PhpProjectConfigurationFacade.getInstance(ExampleHost.project()).getServers().get(0).getName());
  }

  /** The row of the page's tree as its renderer draws it. */
  static SimpleColoredComponent row(JComponent page, int row) {
    // The tree is the first JTree inside the page, and getPathForRow needs the row to be visible.
    // The renderer is asked for an unselected, collapsed, unfocused leaf.
    JTree tree = UIUtil.findComponentOfType(page, JTree.class);
    return (SimpleColoredComponent)tree.getCellRenderer().getTreeCellRendererComponent(tree, tree.getPathForRow(row).getLastPathComponent(),
                                                                                       false, false, true, row, false);
  }

  @Test
  void storedServersAndTheirMappingsAreListedAgainAfterTheyWereSaved(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve(".idea"));
    // The servers are stored in workspace.xml this time, and Staging carries one path mapping from
    // $PROJECT_DIR$ to /var/www/app.
    Files.writeString(dir.resolve(".idea/workspace.xml"), "<project version=\"4\"><component name=\"PhpServers\"><servers>" +
      "<server id=\"a1b2\" name=\"Local\" host=\"localhost\" port=\"8080\"/><server id=\"c3d4\" name=\"Staging\" host=\"stage.example\" " +
      "use_path_mappings=\"true\"><path_mappings><mapping local-root=\"$PROJECT_DIR$\" remote-root=\"/var/www/app\"/></path_mappings>" +
      "</server></servers></component></project>");
    MasterDetailsComponent page = (MasterDetailsComponent)screen(dir, "projectConfigurable", "com.jetbrains.php.config.servers.PhpServersConfigurable");
    // as one command ends and the next one starts
    PhpServersWorkspaceStateComponent servers = PhpServersWorkspaceStateComponent.getInstance(ExampleHost.project());
    // Saving and then loading puts the state through one write and one read before the page is
    // built from it.
    ComponentStore.saveState(servers, ExampleHost.project());
    ComponentStore.loadState(servers, ExampleHost.project());
    page.createComponent();
    page.reset();
    MasterDetailsComponent.MyNode root = (MasterDetailsComponent.MyNode)field(page, "myRoot");
    // Both stored servers must reappear in stored order as the first two nodes.
    assertEquals(List.of("Local", "Staging"), List.of(root.getChildAt(0), root.getChildAt(1)).stream()
      .map(node -> ((MasterDetailsComponent.MyNode)node).getConfigurable().getDisplayName()).toList());
    PathMappingSettings.PathMapping mapping = servers.getServers().get(1).getMappings().get(0);
    // $PROJECT_DIR$ comes back expanded to the project's base path, and the remote root is kept as
    // written.
    assertEquals(List.of(ExampleHost.project().getBasePath(), "/var/www/app"), List.of(mapping.getLocalRoot(), mapping.getRemoteRoot()));
  }

  /** The code style page that the provider registered under the tag makes over the settings (editing a copy of them). */
  static Configurable codeStylePage(Path dir, String tag, String className, CodeStyleSettings settings) throws Exception {
    // The tests read the first argument after apply to see the change.
    return ((CodeStyleSettingsProvider)screen(dir, tag, className)).createSettingsPage(settings, settings.clone());
  }

  @Test
  void phpCodeStylePageOpensWithItsPhpDocTabAndApplies(@TempDir Path dir) throws Exception {
    CodeStyleSettings settings = new CodeStyleSettings();
    Configurable page = codeStylePage(dir, "langCodeStyleSettingsProvider", "com.jetbrains.php.lang.formatter.ui.PhpLanguageCodeStyleSettingsProvider", settings);
    JTabbedPane tabs = (JTabbedPane)page.createComponent();
    page.reset();
    // Tab 1 is the PHPDoc tab. Its first checkbox is identified by its label before it is clicked.
    JCheckBox keepBlankLines = UIUtil.findComponentOfType(tabs.getComponentAt(1), JCheckBox.class);
    assertEquals("Keep blank lines", keepBlankLines.getText());
    keepBlankLines.doClick();
    page.apply();
    // The expected value is the checkbox's own state, so the test holds whatever the default was.
    assertEquals(keepBlankLines.isSelected(), settings.getCustomSettings(PhpCodeStyleSettings.class).PHPDOC_KEEP_BLANK_LINES);
  }

  @Test
  void bladeCodeStylePageShowsAndAppliesTheIndentOptions(@TempDir Path dir) throws Exception {
    CodeStyleSettings settings = new CodeStyleSettings();
    Configurable page = codeStylePage(dir, "codeStyleSettingsProvider", "com.jetbrains.php.blade.formatter.BladeCodeStyleProvider", settings);
    // The first text field on the Blade page is the tab size of its indent options.
    JTextField tabSize = UIUtil.findComponentOfType(page.createComponent(), JTextField.class);
    page.reset();
    // Reset must show the tab size stored in the settings object.
    assertEquals(String.valueOf(settings.getCommonSettings(BladeLanguage.INSTANCE).getIndentOptions().TAB_SIZE), tabSize.getText());
    tabSize.setText("2");
    assertTrue(page.isModified());
    page.apply();
    // After apply, the settings object passed to the page holds the new tab size of 2.
    assertEquals(2, settings.getCommonSettings(BladeLanguage.INSTANCE).getIndentOptions().TAB_SIZE);
  }
}
