// Stand-in for the IDE platform's EditorTextFieldCellRenderer: shows table cells as code in a read-only editor.
package com.intellij.ui;

import com.intellij.lang.Language;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import java.awt.Component;

public abstract class EditorTextFieldCellRenderer implements TableCellRenderer {
  private final Project myProject;
  private final Language myLanguage;

  protected EditorTextFieldCellRenderer(Project project, Language language, Disposable parent) {
    myProject = project;
    myLanguage = language;
  }

  protected abstract String getText(JTable table, Object value, int row, int column);

  protected RendererComponent createRendererComponent(Project project, Language language, boolean inheritFontFromLaF) {
    return new RendererComponent();
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
    RendererComponent component = createRendererComponent(myProject, myLanguage, true);
    component.setText(getText(table, value, row, column));
    return component;
  }

  /** The component a cell is drawn with; here a label that shows the text. */
  public static class RendererComponent extends JLabel {
    /** The editor the text is laid out in; there is none here. */
    public Editor getEditor() {
      return null;
    }
  }
}
