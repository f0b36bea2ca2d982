// Stand-in for the IDE platform's ProcessCanceledException: thrown when running work is cancelled.
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {
}
