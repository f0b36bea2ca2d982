/*
 * Holds the application-wide PHP auto-import settings as a persistent service saved under the name
 * PhpAutoImport in php.xml of the application config directory. The platform reads the State bean
 * through getState to save it and passes a loaded bean to loadState; each property is stored as an
 * XML attribute. The defaults are: ask on paste, import inside namespace scope, no import in file
 * scope, no backslash prefix and no import from the global space.
 */
package com.jetbrains.php.completion.autoImport;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.annotations.Attribute;

@com.intellij.openapi.components.State(name = "PhpAutoImport", storages = @Storage(file = "$APP_CONFIG$/php.xml"))
public class PhpAutoImportConfiguration implements PersistentStateComponent<PhpAutoImportConfiguration.State> {
  /**
   * Callers get the one service instance registered with the platform rather than constructing the
   * class.
   */
  public static PhpAutoImportConfiguration getInstance() {
    return ServiceManager.getService(PhpAutoImportConfiguration.class);
  }

  /** What a paste does with the references of the pasted code that need a use statement where it lands. */
  public enum ImportOnPaste {
    /** nothing */
    NONE,
    /** ask which to import */
    ASK,
    /** import them all */
    ALL
  }

  public static class State {
    /**
     * Until a saved value is loaded, pasting asks which references to import.
     */
    private ImportOnPaste myImportOnPaste = ImportOnPaste.ASK;

    @Attribute("import_on_paste")
    public ImportOnPaste getImportOnPaste() {
      return myImportOnPaste;
    }

    public void setImportOnPaste(ImportOnPaste importOnPaste) {
      myImportOnPaste = importOnPaste;
    }

    private boolean myAutoImportInFileScope = false;
    private boolean myAutoImportInNamespaceScope = true;

    @Attribute("auto_import_file_scope")
    public boolean isAutoImportInFileScope() {
      return myAutoImportInFileScope;
    }

    public void setAutoImportInFileScope(boolean autoImportInFileScope) {
      myAutoImportInFileScope = autoImportInFileScope;
    }

    @Attribute("auto_import_namespace_scope")
    public boolean isAutoImportInNamespaceScope() {
      return myAutoImportInNamespaceScope;
    }

    public void setAutoImportInNamespaceScope(boolean autoImportInNamespaceScope) {
      myAutoImportInNamespaceScope = autoImportInNamespaceScope;
    }

    /** Completing a global function or constant inserts it with a leading backslash. */
    private boolean myPrependGlobalFunctionsAndConstants = false;
    /** Completing a class of the global namespace adds a use statement for it too. */
    private boolean myAutoImportFromGlobalSpace = false;

    @Attribute("prepend_global_functions_and_constants")
    public boolean isPrependGlobalFunctionsAndConstants() {
      return myPrependGlobalFunctionsAndConstants;
    }

    public void setPrependGlobalFunctionsAndConstants(boolean prepend) {
      myPrependGlobalFunctionsAndConstants = prepend;
    }

    @Attribute("auto_import_from_global_space")
    public boolean isAutoImportFromGlobalSpace() {
      return myAutoImportFromGlobalSpace;
    }

    public void setAutoImportFromGlobalSpace(boolean autoImportFromGlobalSpace) {
      myAutoImportFromGlobalSpace = autoImportFromGlobalSpace;
    }
  }

  /**
   * Starts with defaults so getState has a value before any load.
   */
  private State myState = new State();

  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(State state) {
    // Replaces the whole bean, so later getState calls return the loaded object itself.
    myState = state;
  }

  /**
   * Only the two scope flags change; the paste mode, the prepend setting and the global-space
   * setting keep their values.
   */
  public void disableAll() {
    State state = getState();
    state.setAutoImportInFileScope(false);
    state.setAutoImportInNamespaceScope(false);
  }

  /**
   * Like disableAll, this sets only the file and namespace scope flags.
   */
  public void enableAll() {
    State state = getState();
    state.setAutoImportInFileScope(true);
    state.setAutoImportInNamespaceScope(true);
  }
}
