// Stand-in for the database plug-in's LoaderContext: what a model refresh of a data source covers, and which element to show after it.
package com.intellij.database.util;

import com.intellij.database.dataSource.AbstractDataSource;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

public class LoaderContext {
  private final Project myProject;
  private final AbstractDataSource myDataSource;
  private final List<Object> myIncluded = new ArrayList<>();
  private Object myElementToFocus;

  public LoaderContext(Project project, AbstractDataSource dataSource) {
    myProject = project;
    myDataSource = dataSource;
  }

  public Project getProject() {
    return myProject;
  }

  @SuppressWarnings("unchecked")
  public <T extends AbstractDataSource> T getDataSource() {
    return (T)myDataSource;
  }

  public void include(Object element) {
    myIncluded.add(element);
  }

  public List<Object> getIncluded() {
    return myIncluded;
  }

  public Object getElementToFocus() {
    return myElementToFocus;
  }

  public void setElementToFocus(Object element) {
    myElementToFocus = element;
  }
}
