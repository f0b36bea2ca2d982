// Stand-in for the IDE platform's TransferOperation: one file operation of a deployment.
package com.jetbrains.plugins.webDeployment;

public abstract class TransferOperation {
}
