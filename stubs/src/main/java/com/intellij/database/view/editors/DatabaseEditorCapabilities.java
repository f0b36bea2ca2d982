// Stand-in for the database plug-in's DatabaseEditorCapabilities: what the table editor lets a user change, per dialect.
package com.intellij.database.view.editors;

public final class DatabaseEditorCapabilities {
  private DatabaseEditorCapabilities() {
  }

  /** What may be done with one kind of element. */
  public interface Capability {
    Capability UNAVAILABLE = () -> false;

    boolean isAvailable();

    static Capability available(boolean available) {
      return available ? () -> true : UNAVAILABLE;
    }

    static Capability supported(boolean supported) {
      return available(supported);
    }
  }

  /** What may be done with a list of elements (shown, reordered, added to, removed from). */
  public static final class ListCapability implements Capability {
    private final boolean myAvailable;

    private ListCapability(boolean available) {
      myAvailable = available;
    }

    public static ListCapability get(boolean available, boolean reorder, boolean add, boolean remove) {
      return new ListCapability(available);
    }

    @Override
    public boolean isAvailable() {
      return myAvailable;
    }
  }

  /** Which of a set of values may be chosen. */
  public static final class ValuesCapability<E> implements Capability {
    private final boolean mySupported;

    private ValuesCapability(boolean supported) {
      mySupported = supported;
    }

    public static <E> ValuesCapability<E> unsupported(Class<E> valueClass) {
      return new ValuesCapability<>(false);
    }

    @SafeVarargs
    public static <E> ValuesCapability<E> supported(boolean supported, E... values) {
      return new ValuesCapability<>(supported);
    }

    @Override
    public boolean isAvailable() {
      return mySupported;
    }
  }

  /** Table editing capabilities. */
  public static class TableEditorCaps implements Capability {
    private final Capability myRename;

    public TableEditorCaps(Capability rename, Capability comment, ListCapability columns, ListCapability indices,
                           ListCapability foreignKeys, ListCapability primaryKeys, ListCapability uniqueKeys, ListCapability checks,
                           Capability newColumn, Capability column, Capability newKey, Capability key, Capability newIndex,
                           Capability index, ForeignKeyEditorCaps newForeignKey, ForeignKeyEditorCaps foreignKey) {
      myRename = rename;
    }

    @Override
    public boolean isAvailable() {
      return myRename == null || myRename.isAvailable();
    }
  }

  /** Foreign key editing capabilities. */
  public static class ForeignKeyEditorCaps implements Capability {
    private final Capability myEdit;

    public ForeignKeyEditorCaps(Capability edit, Capability match, ValuesCapability<?> deferrability, ValuesCapability<?> onUpdate,
                                ValuesCapability<?> onDelete) {
      myEdit = edit;
    }

    @Override
    public boolean isAvailable() {
      return myEdit == null || myEdit.isAvailable();
    }
  }
}
