// Stand-in for the IDE platform's RemoteTransfer: file transfer to and from a remote SDK's host.
package com.jetbrains.plugins.remotesdk;

public class RemoteTransfer {
}
