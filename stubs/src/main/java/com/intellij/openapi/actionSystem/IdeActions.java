// Stand-in for the IDE platform's IdeActions: ids of the IDE's own actions.
package com.intellij.openapi.actionSystem;

public interface IdeActions {
  String ACTION_CALL_HIERARCHY = "CallHierarchy";
  String ACTION_TYPE_HIERARCHY = "TypeHierarchy";
  String ACTION_CODE_COMPLETION = "CodeCompletion";
  String ACTION_COPY = "$Copy";
  String ACTION_EDITOR_COMPLETE_STATEMENT = "EditorCompleteStatement";
}
