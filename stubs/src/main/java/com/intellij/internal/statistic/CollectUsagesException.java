// Stand-in for the IDE platform's CollectUsagesException: usage could not be collected.
package com.intellij.internal.statistic;

public class CollectUsagesException extends Exception {
}
