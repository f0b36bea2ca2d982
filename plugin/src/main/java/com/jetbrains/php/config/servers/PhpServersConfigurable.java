/*
 * Settings page that lists PHP servers, built on a generic named-item list editor that is driven
 * entirely by the callbacks passed to its constructor. Those callbacks read and rename items,
 * create blank servers, clone or copy them, and load or apply the list through the project
 * configuration facade. They also build a PhpServerConfigurable editor for each selected item.
 * When an edit changes a server's name, the item-changed handler rewrites matching server-name
 * references in the project's PHP run configurations. Cloning also carries over the shared flag
 * kept by the workspace component. An Import action creates servers from a deployment-based dialog
 * when that plugin is enabled.
 */
package com.jetbrains.php.config.servers;

import com.intellij.execution.RunManager;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Namer;
import com.intellij.openapi.util.NotNullFactory;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpDeploymentAwareUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.run.deploymentAware.phpunit.PhpUnitRemoteRunConfiguration;
import com.jetbrains.php.run.httpRequest.PhpHttpRequestRunConfiguration;
import com.jetbrains.php.run.remoteDebug.PhpRemoteDebugRunConfiguration;
import com.jetbrains.php.run.webApp.PhpWebAppRunConfiguration;
import com.jetbrains.php.ui.PhpNamedCloneableItemsListEditor;
import com.jetbrains.php.ui.PhpUiUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpServersConfigurable extends PhpNamedCloneableItemsListEditor<PhpServer> implements SearchableConfigurable {
  @NonNls
  private static final String DISPLAY_NAME = "Servers";
  @NonNls
  private static final String SUBJ_DISPLAY_NAME = "server";
  private final Project myProject;

  public PhpServersConfigurable(@NotNull final Project project) {
    this(project, null);
  }

  public PhpServersConfigurable(@NotNull final Project project, @Nullable String selectedItem) {
    // Every server may be renamed, and the name is stored directly on the PhpServer item.
    super(new Namer<PhpServer>() {
            public String getName(PhpServer item) {
              return item.getName();
            }

            public boolean canRename(PhpServer item) {
              return true;
            }

            public void setName(PhpServer item, String name) {
              item.setName(name);
            }
          },
          new NotNullFactory<PhpServer>() {
            @NotNull
            public PhpServer create() {
              return new PhpServer();
            }
          },
          new Cloner<PhpServer>() {
            @NotNull
            public PhpServer cloneOf(@NotNull PhpServer server) {
              return server.clone();
            }

            @NotNull
            public PhpServer copy(@NotNull PhpServer server) {
              return server.copy();
            }
          },
          new ItemsProvider<PhpServer>() {
            @NotNull
            public List<PhpServer> getItems() {
              // The list is read from the facade each time it is requested, and applyItems writes
              // the whole edited list back in a single updateServers call.
              PhpProjectConfigurationFacade projectConfigurationFacade = PhpProjectConfigurationFacade.getInstance(project);
              return projectConfigurationFacade.getServers();
            }
          },
          new ItemsConsumer<PhpServer>() {
            public void applyItems(@NotNull List<PhpServer> items) {
              PhpProjectConfigurationFacade.getInstance(project).updateServers(items);
            }
          },
          new ConfigurableFactory<PhpServer>() {
            @NotNull
            public UnnamedConfigurable createConfigurable(@NotNull PhpServer item) {
              return new PhpServerConfigurable(project, item);
            }
          }, new DefaultItemModelHandler<PhpServer>() {
        @Override
        public void onItemChanged(@NotNull PhpServer oldItem, @NotNull PhpServer newItem) {
          final String oldName = oldItem.getName();
          final String newName = newItem.getName();
          // StringUtil.equals treats two nulls as equal, so an unchanged name returns before
          // RunManager is touched.
          if (StringUtil.equals(oldName, newName)) {
            return;
          }
          final RunManager runManager = RunManager.getInstance(project);
          // The loop below iterates over a copy of the configuration list.
          final List<RunConfiguration> runConfigurations =
            new ArrayList<>(runManager.getAllConfigurationsList());
          // A rename from or to a null name is not propagated to any run configuration.
          if (oldName == null || newName == null || oldName.equals(newName)) {
            return;
          }
          // Matching is exact and case-sensitive: renaming "dev" to "staging" updates a web app
          // configuration set to "dev" but leaves one set to "Dev"; for PHPUnit remote
          // configurations the debug server name field is the one checked.
          for (RunConfiguration runConfiguration : runConfigurations) {
            if (runConfiguration instanceof PhpRemoteDebugRunConfiguration) {
              final PhpRemoteDebugRunConfiguration.Settings
                settings = ((PhpRemoteDebugRunConfiguration)runConfiguration).getSettings();
              if (oldName.equals(settings.getServerName())) {
                settings.setServerName(newName);
              }
            }
            else if (runConfiguration instanceof PhpWebAppRunConfiguration) {
              final PhpWebAppRunConfiguration.Settings
                settings = ((PhpWebAppRunConfiguration)runConfiguration).getSettings();
              if (oldName.equals(settings.getServerName())) {
                settings.setServerName(newName);
              }
            }
            else if (runConfiguration instanceof PhpUnitRemoteRunConfiguration) {
              final PhpUnitRemoteRunConfiguration.Settings
                settings = ((PhpUnitRemoteRunConfiguration)runConfiguration).getSettings();
              if (oldName.equals(settings.getDebugServerName())) {
                settings.setDebugServerName(newName);
              }
            }
            else if (runConfiguration instanceof PhpHttpRequestRunConfiguration) {
              final PhpHttpRequestRunConfiguration.Settings
                settings = ((PhpHttpRequestRunConfiguration)runConfiguration).getSettings();
              if (oldName.equals(settings.getServerName())) {
                settings.setServerName(newName);
              }
            }
          }
        }
      }, selectedItem);

    // The base editor uses this subject name, "server", when it refers to a single item.
    setSubjectDisplayName(SUBJ_DISPLAY_NAME);
    myProject = project;
  }

  @NotNull
  @Override
  protected PhpServer cloneItem(PhpServer item) {
    // The base clone is made first, then the shared flag is copied, because the workspace
    // component tracks that flag for each server instance.
    final PhpServer newServer = super.cloneItem(item);
    final PhpServersWorkspaceStateComponent manager = PhpServersWorkspaceStateComponent.getInstance(myProject);
    manager.setConfigurationShared(newServer, manager.isConfigurationShared(item));

    return newServer;
  }

  @NotNull
  @Override
  protected ArrayList<AnAction> createActions(boolean fromPopup) {
    final ArrayList<AnAction> actions = super.createActions(fromPopup);
    // Import is only offered when the deployment plugin is enabled.
    if (PhpDeploymentAwareUtil.isDeploymentPluginEnabled()) {
      actions.add(new ImportAction());
    }
    return actions;
  }

  @NotNull
  @Override
  protected String suggestName(final PhpServer item) {
    // An item that already has a non-empty name keeps it; otherwise the base editor's suggestion
    // is used.
    if (StringUtil.isNotEmpty(item.getName())) {
      return item.getName();
    }
    return super.suggestName(item);
  }

  @Nls
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @NotNull
  public String getId() {
    //noinspection ConstantConditions
    return getHelpTopic();
  }

  @Override
  public String getHelpTopic() {
    return "settings.php.debug.servers";
  }

  public Runnable enableSearch(final String s) {
    // Returning null means this page supplies no search-highlighting callback.
    return null;
  }

  public static void openSettings(@NotNull Project project, @Nullable final String selectedServer) {
    // Opens a fresh editor with the named server preselected; a null name leaves the selection to
    // the base editor.
    PhpUiUtil.editConfigurable(project, new PhpServersConfigurable(project, selectedServer));
  }

  protected class ImportAction extends AnAction {
    public ImportAction() {
      super("Import", "Import from deployment configuration", AllIcons.ToolbarDecorator.Import);
    }

    public void actionPerformed(AnActionEvent e) {
      // A server is added only when the dialog is confirmed and createServer returns a non-null
      // server; onItemCreated then puts it into the edited list.
      final PhpImportPathMappingsDialog dialog = new PhpImportPathMappingsDialog(myProject);
      dialog.show();
      if (dialog.isOK()) {
        final PhpServer server = dialog.createServer();
        if (server != null) {
          onItemCreated(server);
        }
      }
    }
  }
}
