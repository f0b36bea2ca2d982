// Stand-in for the IDE platform's AnActionEvent: where and with what data an action is invoked.
package com.intellij.openapi.actionSystem;

public class AnActionEvent {
  private final DataContext myDataContext;
  private final String myPlace;
  private final Presentation myPresentation;
  private final boolean myFromContextMenu;

  public AnActionEvent(DataContext dataContext, String place, Presentation presentation, boolean fromContextMenu) {
    myDataContext = dataContext;
    myPlace = place;
    myPresentation = presentation;
    myFromContextMenu = fromContextMenu;
  }

  /** The key or mouse event that invoked the action; actions run by the host have none. */
  public java.awt.event.InputEvent getInputEvent() {
    return null;
  }

  public DataContext getDataContext() {
    return myDataContext;
  }

  public <T> T getData(DataKey<T> key) {
    return key.getData(myDataContext);
  }

  public com.intellij.openapi.project.Project getProject() {
    return getData(CommonDataKeys.PROJECT);
  }

  public String getPlace() {
    return myPlace;
  }

  public Presentation getPresentation() {
    return myPresentation;
  }

  public boolean isFromContextMenu() {
    return myFromContextMenu;
  }
}
