// Stand-in for the IDE platform's ConnectionBuilder: builds an SSH connection.
package com.intellij.ssh;

public class ConnectionBuilder {
}
