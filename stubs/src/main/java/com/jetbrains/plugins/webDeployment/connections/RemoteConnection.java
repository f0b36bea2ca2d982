// Stand-in for the deployment plugin's RemoteConnection: an open connection to a deployment server.
// Paths resolve on the local machine here.
package com.jetbrains.plugins.webDeployment.connections;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.VFS;

import java.io.File;

public class RemoteConnection {
  public FileObject resolveFile(String path) throws FileSystemException {
    return VFS.getManager().resolveFile(new File(path).toURI());
  }
}
