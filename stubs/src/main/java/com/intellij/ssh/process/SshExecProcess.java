// Stand-in for the IDE platform's SshExecProcess: a process "on the host"; here it wraps a process of
// the local machine.
package com.intellij.ssh.process;

import com.intellij.remote.RemoteProcess;

import java.io.InputStream;
import java.io.OutputStream;

public class SshExecProcess extends RemoteProcess {
  private final Process myProcess;

  public SshExecProcess(Process process) {
    myProcess = process;
  }

  @Override
  public OutputStream getOutputStream() {
    return myProcess.getOutputStream();
  }

  @Override
  public InputStream getInputStream() {
    return myProcess.getInputStream();
  }

  @Override
  public InputStream getErrorStream() {
    return myProcess.getErrorStream();
  }

  @Override
  public int waitFor() throws InterruptedException {
    return myProcess.waitFor();
  }

  @Override
  public int exitValue() {
    return myProcess.exitValue();
  }

  @Override
  public void destroy() {
    myProcess.destroy();
  }

  @Override
  public boolean killProcessTree() {
    myProcess.descendants().forEach(ProcessHandle::destroy);
    myProcess.destroy();
    return true;
  }

  /**
   * Always false in this stub; the platform's process reports a dropped SSH connection.
   */
  @Override
  public boolean isDisconnected() {
    return false;
  }
}
