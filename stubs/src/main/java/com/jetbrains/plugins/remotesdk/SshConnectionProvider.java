// Stand-in for the IDE platform's SshConnectionProvider: offers SSH connections for choosing.
package com.jetbrains.plugins.remotesdk;

public interface SshConnectionProvider {
}
