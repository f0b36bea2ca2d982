// Stand-in for the IDE platform's RemoteMappingsManager: path mappings kept per remote SDK.
package com.jetbrains.plugins.remotesdk.ui;

public class RemoteMappingsManager {
}
