/*
 * Offers PHP interpreters that carry remote credentials as SSH connection targets.
 * collectRemoteConnectors wraps each PHP SDK in the global SDK table whose additional data
 * implements RemoteSdkCredentials in a RemoteInterpreterConnector. getRemoteConnector resolves one
 * target in one of two ways: the current PHP SDK of a module or project for DEFAULT_SDK, or an SDK
 * matched by its full interpreter path for REMOTE_SDK. The current-SDK lookup runs through
 * findCurrentSdk and findSdkByModule, so only SDKs of PhpSdkType are ever considered.
 */
package com.jetbrains.php.remote;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.ProjectJdkTable;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.projectRoots.SdkTypeId;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteConnectionType;
import com.intellij.remote.RemoteConnector;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkCredentials;
import com.intellij.remote.RemoteSdkCredentialsBuilder;
import com.intellij.remote.RemoteSdkCredentialsHolder;
import com.intellij.util.Consumer;
import com.jetbrains.php.config.interpreters.PhpSdkType;
import com.jetbrains.plugins.remotesdk.SshConnectionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSshConnectionProvider implements SshConnectionProvider {
  /**
   * A connector's id is the full interpreter path, and REMOTE_SDK lookups compare against this
   * string, so two SDKs with the same path resolve to whichever comes first in the table.
   */
  private static String getId(RemoteSdkCredentials data) {
    return data.getFullInterpreterPath();
  }

  @NotNull
  @Override
  public Collection<? extends RemoteConnector> collectRemoteConnectors() {
    final List<RemoteConnector> interpreters = collectRemoteInterpreters();
    @NotNull List<RemoteConnector> connectors = interpreters;
    return connectors;
  }

  /**
   * Local PHP SDKs have no RemoteSdkCredentials data and are skipped, so the list is empty when no
   * interpreter is remote.
   */
  private List<RemoteConnector> collectRemoteInterpreters() {
    final List<RemoteConnector> result = new ArrayList<RemoteConnector>();
    final List<Sdk> sdks = ProjectJdkTable.getInstance().getSdksOfType(getSdkType());
    for (Sdk sdk : sdks) {
      final SdkAdditionalData additionalData = sdk.getSdkAdditionalData();
      if (additionalData instanceof RemoteSdkCredentials) {
        result.add(new RemoteInterpreterConnector(((RemoteSdkCredentials)additionalData)));
      }
    }
    return result;
  }

  @Override
  @Nullable
  public RemoteConnector getRemoteConnector(RemoteConnectionType type, @Nullable String id, Project project, Module module) {
    // With DEFAULT_SDK, finding no PHP SDK returns null without a dialog, while finding a
    // non-remote SDK shows a warning and then also returns null.
    if (type == RemoteConnectionType.DEFAULT_SDK) {
      final SdkAdditionalData data = getCurrentSdkAdditionalData(project, module);
      if (data != null) {
        if (data instanceof RemoteSdkCredentials) {
          return new PhpRemoteSdkConnector((RemoteSdkCredentials)data);
        }
        else {
          Messages.showWarningDialog(project, "Current project interpreter is not remote", "No Host To Connect");
        }
      }
    }
    else if (type == RemoteConnectionType.REMOTE_SDK) {
      // With REMOTE_SDK, id may be null, and the first remote PHP SDK whose path equals it wins;
      // otherwise the method falls through to null.
      final List<Sdk> sdks = ProjectJdkTable.getInstance().getSdksOfType(getSdkType());
      for (Sdk sdk : sdks) {
        final SdkAdditionalData additionalData = sdk.getSdkAdditionalData();
        if (additionalData instanceof RemoteSdkCredentials && StringUtil.equals(id, getId((RemoteSdkCredentials)additionalData))) {
          return new RemoteInterpreterConnector((RemoteSdkCredentials)additionalData);
        }
      }
    }
    return null;
  }

  @Nls
  @NotNull
  @Override
  public String getRadioButtonDescription() {
    return "Default Remote Interpreter";
  }

  @NotNull
  @Override
  public RemoteConnectionType getTypeForConfigurable() {
    return RemoteConnectionType.DEFAULT_SDK;
  }

  @Nullable
  private SdkAdditionalData getCurrentSdkAdditionalData(@Nullable Project project, @Nullable Module contextModule) {
    // findCurrentSdk never returns a null pair, but its first element may be null, which yields
    // null here.
    final Pair<Sdk, Module> sdkAndModule = findCurrentSdk(project, contextModule);
    final Sdk sdk = sdkAndModule.first;
    return sdk != null ? sdk.getSdkAdditionalData() : null;
  }

  @NotNull
  private Pair<Sdk, Module> findCurrentSdk(@Nullable Project project, @Nullable Module contextModule) {
    Sdk sdk = null;
    Module module = null;
    if (contextModule != null) {
      module = contextModule;
      sdk = findSdkByModule(module);
    }
    if (sdk == null && project != null) {
      for (Module m : ModuleManager.getInstance(project).getModules()) {
        if (findSdkByModule(m) != null) {
          sdk = findSdkByModule(m);
          if (sdk != null) {
            module = m;
            break;
          }
        }
      }
    }
    return Pair.create(sdk, module);
  }

  /**
   * Each connector holds its own RemoteSdkCredentialsHolder, filled from the SDK's credentials by
   * copyRemoteSdkCredentials at construction.
   */
  private static class RemoteInterpreterConnector implements RemoteConnector {
    final private RemoteSdkCredentials myRemoteData;

    RemoteInterpreterConnector(RemoteSdkCredentials data) {
      myRemoteData = new RemoteSdkCredentialsHolder("");
      RemoteSdkCredentialsBuilder.copyRemoteSdkCredentials(data, myRemoteData);
    }

    @Override
    public String getId() {
      return PhpSshConnectionProvider.getId(myRemoteData);
    }

    @NotNull
    @Override
    public String getName() {
      // For host h and port 22, this gives "h:22 (Remote interpreter)".
      return myRemoteData.getHost() + ":" + myRemoteData.getPort() + " (Remote interpreter)";
    }

    @NotNull
    @Override
    public RemoteConnectionType getType() {
      return RemoteConnectionType.REMOTE_SDK;
    }

    @Override
    public void produceRemoteCredentials(Consumer<? super RemoteCredentials> remoteCredentialsConsumer) {
      // The held credentials are handed to the consumer synchronously on each call.
      remoteCredentialsConsumer.consume(myRemoteData);
    }

    @NotNull
    @Override
    public Object getConnectorKey() {
      // The key leaves out the interpreter path, so two interpreters on the same host and port
      // share one key.
      return myRemoteData.getHost() + ":" + myRemoteData.getPort();
    }

    @Override
    public String toString() {
      return getName();
    }
  }

  @Override
  public SdkTypeId getSdkType() {
    return PhpSdkType.getInstance();
  }

  @Nullable
  @Override
  public String getSettingCreationDescription() {
    return "add PHP remote interpreter";
  }

  @Nullable
  public Sdk findSdkByModule(Module module) {
    if (module == null) {
      return null;
    }
    Sdk sdk = ModuleRootManager.getInstance(module).getSdk();
    if (sdk != null && sdk.getSdkType() instanceof PhpSdkType) {
      return sdk;
    }
    return null;
  }
}
