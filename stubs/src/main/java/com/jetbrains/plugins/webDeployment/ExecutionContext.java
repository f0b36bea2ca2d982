// Stand-in for the IDE platform's ExecutionContext: the context of a deployment task.
package com.jetbrains.plugins.webDeployment;

public interface ExecutionContext {
}
