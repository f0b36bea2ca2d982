// Stand-in for the IDE platform's EditRemoteFileAction: opens a remote file for editing.
package com.jetbrains.plugins.webDeployment.remoteEdit;

public class EditRemoteFileAction {
}
