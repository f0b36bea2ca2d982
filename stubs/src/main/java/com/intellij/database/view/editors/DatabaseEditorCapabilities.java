// Stand-in for the database plug-in's DatabaseEditorCapabilities: what the table editor lets a user change, per dialect.
package com.intellij.database.view.editors;

public final class DatabaseEditorCapabilities {
  private DatabaseEditorCapabilities() {
  }

  /** What may be done with one kind of element. */
  public interface Capability {
  }

  /** Table editing capabilities. */
  public interface TableEditorCaps extends Capability {
  }

  /** Foreign key editing capabilities. */
  public interface ForeignKeyEditorCaps extends Capability {
  }
}
