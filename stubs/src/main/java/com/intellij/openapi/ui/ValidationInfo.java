// Stand-in for the IDE platform's ValidationInfo: a problem that a settings form reports.
package com.intellij.openapi.ui;

public class ValidationInfo {
}
