// Stand-in for the IDE platform's MessageType: the kind of a balloon message.
package com.intellij.openapi.ui;

public enum MessageType {
  INFO, WARNING, ERROR
}
