// Stand-in for the IDE platform's RemoteSdkEditorContainer: what holds a remote SDK editor.
package com.jetbrains.plugins.remotesdk.ui;

public interface RemoteSdkEditorContainer {
}
