// Stand-in for the IDE platform's AnActionEvent: an action invocation with its data and presentation.
package com.intellij.openapi.actionSystem;

public class AnActionEvent {
  private final DataContext myDataContext;
  private final Presentation myPresentation;

  public AnActionEvent(DataContext dataContext, Presentation presentation) {
    myDataContext = dataContext;
    myPresentation = presentation;
  }

  public DataContext getDataContext() {
    return myDataContext;
  }

  public Presentation getPresentation() {
    return myPresentation;
  }
}
