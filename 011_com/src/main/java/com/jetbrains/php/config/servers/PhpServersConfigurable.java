/*
 * Provides the settings page that lists a project's PHP servers and edits them one at a time. The
 * base list editor receives callbacks: it reads servers from the project configuration facade,
 * builds a per-server configurable for editing, copies items with PhpServer.clone, and writes the
 * edited list back through updateServers. When an item's name changes, the model handler renames
 * matching server references in remote-debug, web-app and HTTP-request run configurations. Copies
 * made through cloneItem get a fresh id and inherit the shared flag kept by the workspace state
 * component, and an import action is offered when deployment integration is available.
 */
package com.jetbrains.php.config.servers;

import com.intellij.execution.RunManager;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.options.BackedByPersistentState;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Namer;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.deployment.PhpDeploymentIntegration;
import com.jetbrains.php.run.httpRequest.PhpHttpRequestRunConfiguration;
import com.jetbrains.php.run.remoteDebug.PhpRemoteDebugRunConfiguration;
import com.jetbrains.php.run.webApp.PhpWebAppRunConfiguration;
import com.jetbrains.php.ui.PhpNamedCloneableItemsListEditor;
import com.jetbrains.php.ui.PhpUiUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpServersConfigurable extends PhpNamedCloneableItemsListEditor<PhpServer> implements SearchableConfigurable, BackedByPersistentState {
  /**
   * Passed to setSubjectDisplayName in the constructor; marked non-localized, so it is not taken
   * from the message bundle.
   */
  @NonNls private static final String SUBJ_DISPLAY_NAME = "server";
  private final Project myProject;

  public PhpServersConfigurable(@NotNull Project project) {
    this(project, null);
  }

  /**
   * initialElement goes straight to the base editor; openSettings passes the requested server name
   * through here.
   */
  public PhpServersConfigurable(@NotNull Project project, @Nullable String initialElement) {
    // The callbacks capture the constructor parameter project rather than myProject, because the
    // field is only assigned after the super call returns.
    super(new Namer<PhpServer>() {
            @Override
            public String getName(PhpServer phpServer) {
              return phpServer.getName();
            }

            @Override
            public boolean canRename(PhpServer item) {
              return true;
            }

            @Override
            public void setName(PhpServer server, String newName) {
              server.setName(newName);
            }
          }, PhpServer::new,
          new Cloner<>() {
            @Override
            public @NotNull PhpServer cloneOf(@NotNull PhpServer server) {
              return server.clone();
            }
          },
          new ItemsProvider<>() {
            @Override
            public @NotNull List<PhpServer> getItems() {
              return PhpProjectConfigurationFacade.getInstance(project).getServers();
            }
          },
          new ItemsConsumer<>() {
            @Override
            public void applyItems(@NotNull List<PhpServer> items) {
              PhpProjectConfigurationFacade.getInstance(project).updateServers(items);
            }
          },
          new ConfigurableFactory<>() {
            @Override
            public @NotNull UnnamedConfigurable createConfigurable(@NotNull PhpServer item) {
              return new PhpServerConfigurable(project, item);
            }
          }, new DefaultItemModelHandler<>() {
            @Override
            public void onItemChanged(@NotNull PhpServer oldItem, @NotNull PhpServer newItem) {
              // Edits that leave the name alone, such as changing mappings, return here without
              // scanning run configurations; StringUtil.equals also treats two null names as
              // equal.
              if (StringUtil.equals(oldItem.getName(), newItem.getName())) {
                return;
              }

              final RunManager runManager = RunManager.getInstance(project);
              List<RunConfiguration> runConfigurations = new ArrayList<>(runManager.getAllConfigurationsList());
              String name = oldItem.getName();
              String newName = newItem.getName();

              // Renames to or from a null name leave run configurations untouched, e.g. old
              // "local" and new null changes nothing.
              if (name != null && newName != null && !name.equals(newName)) {
                // Three run configuration types are checked and any other type is left alone;
                // renaming "dev" to "staging" updates a web-app configuration that points to "dev"
                // but not one that points to "prod".
                for (RunConfiguration runConfiguration : runConfigurations) {
                  if (runConfiguration instanceof PhpRemoteDebugRunConfiguration) {
                    PhpRemoteDebugRunConfiguration.Settings settings =
                      ((PhpRemoteDebugRunConfiguration)runConfiguration).getSettings();
                    if (name.equals(settings.getServerName())) {
                      settings.setServerName(newName);
                    }
                  }
                  else if (runConfiguration instanceof PhpWebAppRunConfiguration) {
                    PhpWebAppRunConfiguration.Settings settings =
                      ((PhpWebAppRunConfiguration)runConfiguration).getSettings();
                    if (name.equals(settings.getServerName())) {
                      settings.setServerName(newName);
                    }
                  }
                  else if (runConfiguration instanceof PhpHttpRequestRunConfiguration) {
                    PhpHttpRequestRunConfiguration.Settings settings =
                      ((PhpHttpRequestRunConfiguration)runConfiguration).getSettings();
                    if (name.equals(settings.getServerName())) {
                      settings.setServerName(newName);
                    }
                  }
                }
              }
            }
          }
      , initialElement);
    setSubjectDisplayName(PhpServersConfigurable.SUBJ_DISPLAY_NAME);
    myProject = project;
  }

  @Override
  @ApiStatus.Internal
  public @NotNull Collection<PersistentStateComponent<?>> getBackingComponents() {
    // Names the workspace state component as the persistent state behind this page; the same
    // component holds the shared flag that cloneItem copies.
    return List.of(PhpServersWorkspaceStateComponent.getInstance(myProject));
  }

  @Override
  @NotNull
  protected PhpServer cloneItem(PhpServer item) {
    PhpServer server = super.cloneItem(item);
    // Gives the copy its own id from getNextId instead of keeping the id of the server it was
    // copied from.
    server.setId(PhpServer.getNextId());

    PhpServersWorkspaceStateComponent manager = PhpServersWorkspaceStateComponent.getInstance(myProject);
    // The shared flag is read from the workspace state component rather than from the item, so it
    // is copied explicitly: a copy of a shared server is also marked shared.
    manager.setConfigurationShared(server, manager.isConfigurationShared(item));

    return server;
  }

  @NotNull
  @Override
  protected ArrayList<AnAction> createActions(boolean fromPopup) {
    final ArrayList<AnAction> result = super.createActions(fromPopup);
    // The import action is added only when deployment integration exists; actionPerformed checks
    // again at the moment it runs.
    if (PhpDeploymentIntegration.getInstance() != null) {
      result.add(new ImportAction());
    }
    return result;
  }

  @Override
  @NotNull
  protected String suggestName(PhpServer server) {
    // A server that already has a non-empty name keeps it, e.g. an imported "dev" stays "dev"; a
    // null or empty name falls back to the base editor's suggestion.
    if (StringUtil.isNotEmpty(server.getName())) {
      return server.getName();
    }
    return super.suggestName(server);
  }

  @Override
  public @Nls String getDisplayName() {
    return PhpBundle.message("configurable.PhpServersConfigurable.display.name");
  }

  @Override
  public @NotNull String getId() {
    // The configurable id is the same string as the help topic, "settings.php.debug.servers".
    String helpTopic = getHelpTopic();
    return helpTopic;
  }

  @Override
  public String getHelpTopic() {
    return "settings.php.debug.servers";
  }

  public static void openSettings(@NotNull Project project, @Nullable String selectedServer) {
    // Opens a fresh instance of this page, so the list shown is read anew from the project
    // configuration facade.
    PhpUiUtil.editConfigurable(project, new PhpServersConfigurable(project, selectedServer));
  }

  protected class ImportAction extends AnAction {
    public ImportAction() {
      super(PhpBundle.message("import"), PhpBundle.message("import.from.deployment.configuration"), AllIcons.ToolbarDecorator.Import);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      final PhpDeploymentIntegration helper = PhpDeploymentIntegration.getInstance();
      if (helper == null) return;

      // A server built from the import dialog is added to the list like a newly created item; a
      // null result adds nothing.
      final PhpServer server = helper.showImportPathMappingsDialog(myProject);
      if (server != null) {
        onItemCreated(server);
      }
    }
  }
}
