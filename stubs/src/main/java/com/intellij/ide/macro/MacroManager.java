// Stand-in for the IDE platform's MacroManager: the registered macros (none here) and their expansion.
package com.intellij.ide.macro;

import com.intellij.openapi.actionSystem.DataContext;

import java.util.Collection;
import java.util.List;

public class MacroManager {
  private static final MacroManager INSTANCE = new MacroManager();

  public static MacroManager getInstance() {
    return INSTANCE;
  }

  public Collection<Macro> getMacros() {
    return List.of();
  }

  public String expandMacrosInString(String str, boolean firstQueueExpand, DataContext dataContext)
    throws Macro.ExecutionCancelledException {
    return str;
  }
}
