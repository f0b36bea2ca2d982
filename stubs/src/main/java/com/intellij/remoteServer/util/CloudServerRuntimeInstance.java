// Stand-in for the IDE platform's CloudServerRuntimeInstance: a connected remote server whose
// calls go through an agent. The platform loads the agent class by name from the server's library
// jars; where it can't be had, the agent answers every call with an error.
package com.intellij.remoteServer.util;

import com.intellij.remoteServer.agent.util.CloudRemoteApplication;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;

public abstract class CloudServerRuntimeInstance<DC, AG, SC> extends ServerRuntimeInstance<DC> {
  private final SC myConfiguration;
  private final ServerTaskExecutor myTaskExecutor;
  private final AgentTaskExecutor myAgentTaskExecutor = new AgentTaskExecutor();
  private final AG myAgent;

  /**
   * This stub ignores the library jars, common jar classes, module name and jar path. It looks the
   * agent class up on its own class path, while the platform loads it from a class loader built
   * from those jars.
   */
  protected CloudServerRuntimeInstance(SC configuration, ServerTaskExecutor taskExecutor, List<File> libraries, List<Class<?>> commonJarClasses,
                                       String specificsModuleName, String specificsJarPath, Class<AG> agentInterface,
                                       String agentClassName) throws Exception {
    myConfiguration = configuration;
    myTaskExecutor = taskExecutor;
    myAgent = createAgent(agentInterface, agentClassName);
  }

  private static <AG> AG createAgent(Class<AG> agentInterface, String agentClassName) throws Exception {
    try {
      return agentInterface.cast(Class.forName(agentClassName).getDeclaredConstructor().newInstance());
    }
    catch (ClassNotFoundException e) {
      return agentInterface.cast(Proxy.newProxyInstance(agentInterface.getClassLoader(), new Class<?>[]{agentInterface}, (proxy, method, args) -> {
        throw new UnsupportedOperationException("The agent " + agentClassName + " is not available");
      }));
    }
  }

  public SC getConfiguration() {
    return myConfiguration;
  }

  public ServerTaskExecutor getTaskExecutor() {
    return myTaskExecutor;
  }

  protected AgentTaskExecutor getAgentTaskExecutor() {
    return myAgentTaskExecutor;
  }

  protected AG getAgent() {
    return myAgent;
  }

  public abstract void connect(ServerConnector.ConnectionCallback<DC> callback);

  protected abstract List<CloudApplicationRuntime> getApplications() throws ServerRuntimeException;

  protected abstract CloudApplicationRuntime createApplicationRuntime(CloudRemoteApplication application);
}
