// Stand-in for the IDE platform's MatchContext: the state of one structural search match in progress.
package com.intellij.structuralsearch.impl.matcher;

public class MatchContext {
}
