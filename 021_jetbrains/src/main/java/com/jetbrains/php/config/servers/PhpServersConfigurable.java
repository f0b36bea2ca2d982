/*
 * Edits the project's list of PHP servers in a settings page by handing the generic list editor a
 * set of callbacks: how to name, create, clone, read, store and edit a server, and what to do when
 * one changes. Servers are read from and written back to the project configuration facade. When a
 * server's name changes, run configurations that refer to it by the old name are moved to the new
 * name.
 */
package com.jetbrains.php.config.servers;

import com.intellij.execution.RunManagerEx;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.options.NonDefaultProjectConfigurable;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Namer;
import com.intellij.openapi.util.NotNullFactory;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.config.PhpProjectConfigurableMarker;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.run.deploymentAware.phpunit.PhpUnitRemoteRunConfiguration;
import com.jetbrains.php.run.httpRequest.PhpHttpRequestRunConfiguration;
import com.jetbrains.php.run.remoteDebug.PhpRemoteDebugRunConfiguration;
import com.jetbrains.php.run.webApp.PhpWebAppRunConfiguration;
import com.jetbrains.php.ui.PhpNamedItemsListEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpServersConfigurable extends PhpNamedItemsListEditor<PhpServer> implements SearchableConfigurable,
  PhpProjectConfigurableMarker, NonDefaultProjectConfigurable {
  @NonNls private static final String DISPLAY_NAME = "Servers";
  @NonNls private static final String SUBJ_DISPLAY_NAME = "server";

  public PhpServersConfigurable(@NotNull final Project project) {
    this(project, null);
  }

  public PhpServersConfigurable(@NotNull final Project project, @Nullable final String initialElement) {
    // Every server can be renamed, and the name is read and written directly on the PhpServer
    // object.
    super(new Namer<PhpServer>() {
      public String getName(final PhpServer server) {
        return server.getName();
      }

      public boolean canRename(final PhpServer item) {
        return true;
      }

      public void setName(final PhpServer server, final String name) {
        server.setName(name);
      }
    }, new NotNullFactory<PhpServer>() {
      @NotNull
      public PhpServer create() {
        return new PhpServer();
      }
    }, new Cloner<PhpServer>() {
      @NotNull
      public PhpServer cloneOf(@NotNull final PhpServer server) {
        return server.clone();
      }
    }, new ItemsProvider<PhpServer>() {
      @NotNull
      public List<PhpServer> getItems() {
        return PhpProjectConfigurationFacade.getInstance(project).getServers();
      }
    }, new ItemsConsumer<PhpServer>() {
      public void applyItems(@NotNull final List<PhpServer> servers) {
        PhpProjectConfigurationFacade.getInstance(project).updateServers(servers);
      }
    }, new ConfigurableFactory<PhpServer>() {
      // Each server gets its own PhpServerConfigurable, built for the same project.
      @NotNull
      public UnnamedConfigurable createConfigurable(@NotNull final PhpServer server) {
        return new PhpServerConfigurable(project, server);
      }
    }, new DefaultItemModelHandler<PhpServer>() {
      // Run configurations store servers by name, so a rename must be carried into them here or
      // they would stop matching any server.
      public void onItemChanged(@NotNull final PhpServer oldServer, @NotNull final PhpServer newServer) {
        // StringUtil.equals treats two nulls as equal, so an unchanged name, including a missing
        // one, ends the work before any run configuration is loaded.
        if (StringUtil.equals(oldServer.getName(), newServer.getName())) {
          return;
        }
        final RunManagerEx manager = RunManagerEx.getInstanceEx(project);
        final List<RunConfiguration> configurations = new ArrayList<RunConfiguration>();
        Collections.addAll(configurations, manager.getAllConfigurations());

        final String oldName = oldServer.getName();
        final String newName = newServer.getName();
        // A rename to or from a missing name is skipped; from here on both names are non-null, so
        // oldName.equals below is safe to call.
        if (oldName == null || newName == null || oldName.equals(newName)) {
          return;
        }

        // Keep run configurations pointing at the renamed server
        for (RunConfiguration configuration : configurations) {
          // Only the four listed kinds are updated, and only on an exact, case-sensitive match:
          // renaming "dev" to "staging" changes settings holding "dev" but not "Dev".
          if (configuration instanceof PhpRemoteDebugRunConfiguration) {
            final PhpRemoteDebugRunConfiguration.Settings settings = ((PhpRemoteDebugRunConfiguration)configuration).getSettings();
            if (oldName.equals(settings.getServerName())) {
              settings.setServerName(newName);
            }
          }
          else if (configuration instanceof PhpWebAppRunConfiguration) {
            final PhpWebAppRunConfiguration.Settings settings = ((PhpWebAppRunConfiguration)configuration).getSettings();
            if (oldName.equals(settings.getServerName())) {
              settings.setServerName(newName);
            }
          }
          else if (configuration instanceof PhpUnitRemoteRunConfiguration) {
            final PhpUnitRemoteRunConfiguration.Settings settings = ((PhpUnitRemoteRunConfiguration)configuration).getSettings();
            if (oldName.equals(settings.getDebugServerName())) {
              settings.setDebugServerName(newName);
            }
          }
          else if (configuration instanceof PhpHttpRequestRunConfiguration) {
            final PhpHttpRequestRunConfiguration.Settings settings = ((PhpHttpRequestRunConfiguration)configuration).getSettings();
            if (oldName.equals(settings.getServerName())) {
              settings.setServerName(newName);
            }
          }
        }
      }
    }, initialElement);

    // Sets "server" as the word the list editor uses for the items it shows.
    setSubjectDisplayName(SUBJ_DISPLAY_NAME);
  }

  public String getHelpTopic() {
    return "settings.php.debug.servers";
  }

  @Nls
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @NotNull
  public String getId() {
    // The id and the help topic are the same string.
    return getHelpTopic();
  }

  @Nullable
  public Runnable enableSearch(final String option) {
    return null;
  }
}
