// Stand-in for the IDE platform's NonTrivialActionGroup: an action group shown only when one of its actions is.
package com.intellij.ide.actions;

import com.intellij.openapi.actionSystem.DefaultActionGroup;

public class NonTrivialActionGroup extends DefaultActionGroup {
}
