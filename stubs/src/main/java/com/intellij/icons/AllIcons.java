// Stand-in for the IDE platform's AllIcons: the platform's icons (here: none are drawn).
package com.intellij.icons;

import javax.swing.Icon;

/**
 * Every icon here is null, so any code that shows one of these icons gets no image and any null
 * check on them is always true; in the IDE platform each of these fields holds a loaded icon. Only
 * the nested groups and names declared below exist in this stub, under the same nesting the
 * platform uses.
 */
public final class AllIcons {
  public static final class Providers {
    public static final Icon Mysql = null;
    public static final Icon Redshift = null;
  }

  public static final class RunConfigurations {
    public static final Icon TestPassed = null;
    public static final Icon TestMark = null;
    public static final Icon ShowIgnored = null;
    public static final class TestState {
      public static final Icon Run = null;
    }
  }

  public static final class Gutter {
    public static final Icon ImplementedMethod = null;
    public static final Icon ImplementingMethod = null;
    public static final Icon OverridenMethod = null;
    public static final Icon OverridingMethod = null;
    public static final Icon RecursiveMethod = null;
  }

  public static final class Hierarchy {
    public static final Icon Base = null;
    public static final Icon MethodDefined = null;
    public static final Icon MethodNotDefined = null;
    public static final Icon ShouldDefineMethod = null;
  }

  public static final class Ide {
    public static final Icon Gift = null;
    public static final Icon Readonly = null;
  }

  public static final class FileTypes {
    public static final Icon AddAny = null;
    public static final Icon Archive = null;
    public static final Icon Xml = null;
  }

  public static final class Process {
    public static final Icon Step_passive = null;
  }

  public static final class General {
    public static final Icon Gear = null;
    public static final Icon BalloonError = null;
    public static final Icon BalloonInformation = null;
    public static final Icon CopyHovered = null;
    public static final Icon InspectionsOK = null;
    public static final Icon Web = null;
    public static final Icon Remove = null;
    public static final Icon Add = null;
    public static final Icon Settings = null;
  }

  public static final class Actions {
    public static final Icon Checked_small = null;
    public static final Icon Refresh = null;
    public static final Icon Execute = null;
    public static final Icon Delete = null;
    public static final Icon Pause = null;
    public static final Icon Rerun = null;
    public static final Icon Suspend = null;
    public static final Icon Properties = null;
    public static final Icon Checked = null;
  }

  public static final class Nodes {
    public static final Icon Constant = null;
    public static final Icon AbstractMethod = null;
    public static final Icon Alias = null;
    public static final Icon AbstractException = null;
    public static final Icon Gvariable = null;
    public static final Icon IdeaProject = null;
    public static final Icon Parameter = null;
    public static final Icon PpLibFolder = null;
    public static final Icon C_private = null;
    public static final Icon C_protected = null;
  }

  public static final class Debugger {
    public static final Icon Db_array = null;
    public static final Icon Db_dep_exception_breakpoint = null;
    public static final Icon Db_dep_method_breakpoint = null;
    public static final Icon Db_disabled_exception_breakpoint = null;
    public static final Icon Db_disabled_method_breakpoint = null;
    public static final Icon Db_exception_breakpoint = null;
    public static final Icon Db_invalid_breakpoint = null;
    public static final Icon Db_method_breakpoint = null;
    public static final Icon Db_muted_disabled_method_breakpoint = null;
    public static final Icon Db_muted_method_breakpoint = null;
    public static final Icon Db_no_suspend_method_breakpoint = null;
    public static final Icon Db_primitive = null;
    public static final Icon Db_set_breakpoint = null;
    public static final Icon Db_verified_breakpoint = null;
    public static final Icon Db_verified_method_breakpoint = null;
    public static final Icon Value = null;
    public static final Icon WatchLastReturnValue = null;
  }

  public static final class ObjectBrowser {
    public static final Icon Sorted = null;
  }

  public static final class Modules {
    public static final Icon ExcludeRoot = null;
    public static final Icon AddExcludedRoot = null;
  }

  public static final class ToolbarDecorator {
    public static final Icon AddFolder = null;
    public static final Icon Import = null;
  }
}
