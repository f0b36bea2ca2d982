// Stand-in for the IDE platform's ExecutionContextBase: the base context of a deployment task.
package com.jetbrains.plugins.webDeployment;

public abstract class ExecutionContextBase implements ExecutionContext {
}
