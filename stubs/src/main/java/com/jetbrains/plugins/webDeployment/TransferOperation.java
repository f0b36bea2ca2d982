// Stand-in for the deployment plugin's TransferOperation: one file operation of a deployment
// (copy, create, delete), done here with commons-vfs file objects.
package com.jetbrains.plugins.webDeployment;

import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.Selectors;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public abstract class TransferOperation {
  public abstract String getProgressText(ExecutionContext context);

  public abstract void execute(ExecutionContext context) throws FileSystemException;

  /** The text shown when the operation failed for the given reason. */
  public String getErrorMessage(ExecutionContext context, String reason) {
    return getProgressText(context) + " failed: " + reason;
  }

  // Copies a file or folder.
  public static class Copy extends TransferOperation {
    private final FileObject mySource;
    private final FileObject myTarget;

    public Copy(FileObject source, FileObject target) {
      mySource = source;
      myTarget = target;
    }

    @Override
    public String getProgressText(ExecutionContext context) {
      return "Copying " + mySource.getName().getBaseName();
    }

    @Override
    public void execute(ExecutionContext context) throws FileSystemException {
      myTarget.copyFrom(mySource, Selectors.SELECT_ALL);
    }
  }

  // Writes a file with the given text.
  public static class CreateRemoteFile extends TransferOperation {
    private final String myContent;
    private final FileObject myFile;

    public CreateRemoteFile(String content, FileObject file) {
      myContent = content;
      myFile = file;
    }

    @Override
    public String getProgressText(ExecutionContext context) {
      return "Creating " + myFile.getName().getBaseName();
    }

    @Override
    public void execute(ExecutionContext context) throws FileSystemException {
      try (OutputStream out = myFile.getContent().getOutputStream()) {
        out.write(myContent.getBytes(StandardCharsets.UTF_8));
      }
      catch (IOException e) {
        throw new FileSystemException(e);
      }
    }
  }

  // Deletes a remote file or folder.
  public static class Delete extends TransferOperation {
    private final WebServerConfig.RemotePath myPath;
    private final FileObject myFile;
    private final boolean myIsDirectory;

    public Delete(WebServerConfig.RemotePath path, boolean isDirectory, boolean reportMissing) {
      myPath = path;
      myFile = null;
      myIsDirectory = isDirectory;
    }

    public Delete(FileObject file, boolean isDirectory, boolean reportMissing) {
      myPath = null;
      myFile = file;
      myIsDirectory = isDirectory;
    }

    @Override
    public String getProgressText(ExecutionContext context) {
      return "Deleting " + (myFile != null ? myFile.getName().getBaseName() : myPath.path);
    }

    @Override
    public void execute(ExecutionContext context) throws FileSystemException {
      FileObject file = myFile != null ? myFile : context.findRemoteFile(myPath, false);
      if (file != null) file.delete(myIsDirectory ? Selectors.SELECT_ALL : Selectors.SELECT_SELF);
    }
  }
}
