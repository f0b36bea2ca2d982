// Stand-in for the IDE platform's SshExecProcess: a process run over SSH.
package com.intellij.ssh.process;

public abstract class SshExecProcess extends com.intellij.remote.RemoteProcess {
}
