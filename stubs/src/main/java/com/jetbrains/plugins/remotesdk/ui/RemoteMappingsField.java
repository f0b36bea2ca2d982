// Stand-in for the IDE platform's RemoteMappingsField: a field that shows path mappings.
package com.jetbrains.plugins.remotesdk.ui;

public class RemoteMappingsField extends javax.swing.JPanel {
}
