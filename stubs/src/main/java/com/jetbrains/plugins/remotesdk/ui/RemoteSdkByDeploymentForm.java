// Stand-in for the IDE platform's RemoteSdkByDeploymentForm: the deployment-server part of the remote SDK form.
package com.jetbrains.plugins.remotesdk.ui;

public class RemoteSdkByDeploymentForm extends javax.swing.JPanel {
}
