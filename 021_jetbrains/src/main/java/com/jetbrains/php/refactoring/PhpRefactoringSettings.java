/*
 * Stores the user's PHP rename preferences as public boolean flags that the platform persists in
 * the application-level other.xml file. The platform saves the object returned by getState and
 * passes loaded settings to loadState, which copies them onto this instance. Callers reach the
 * shared object through getInstance and read or set the flags directly.
 */
package com.jetbrains.php.refactoring;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

/**
 * Permanent storage for user refactoring preferences.
 */
@State(
  name = "PhpRefactoringSettings",
  storages = {@Storage(file = "$APP_CONFIG$/other.xml")}
)
public class PhpRefactoringSettings implements PersistentStateComponent<PhpRefactoringSettings> {
  // These four flags default to true. Every comment-search and non-code-search flag below defaults
  // to false.
  public boolean RENAME_FIELD_ACCESSORS = true;
  public boolean RENAME_PARAMETERS = true;
  public boolean RENAME_CLASS_INHERITORS = true;
  public boolean RENAME_CONTAINING_FILE = true;

  // Each element kind has a pair of flags, one for searching comments and one for non-code text,
  // so a new kind needs both.
  public boolean RENAME_SEARCH_IN_COMMENTS_FOR_CLASS = false;
  public boolean RENAME_SEARCH_NON_CODE_FOR_CLASS = false;

  public boolean RENAME_SEARCH_IN_COMMENTS_FOR_FIELD = false;
  public boolean RENAME_SEARCH_NON_CODE_FOR_FIELD = false;

  public boolean RENAME_SEARCH_IN_COMMENTS_FOR_METHOD = false;
  public boolean RENAME_SEARCH_NON_CODE_FOR_METHOD = false;

  public boolean RENAME_SEARCH_IN_COMMENTS_FOR_VARIABLE = false;
  public boolean RENAME_SEARCH_NON_CODE_FOR_VARIABLE = false;

  public boolean RENAME_SEARCH_IN_COMMENTS_FOR_FUNCTION = false;
  public boolean RENAME_SEARCH_NON_CODE_FOR_FUNCTION = false;

  public boolean RENAME_SEARCH_IN_COMMENTS_FOR_CONSTANT = false;
  public boolean RENAME_SEARCH_NON_CODE_FOR_CONSTANT = false;

  public boolean RENAME_SEARCH_IN_COMMENTS_FOR_PARAMETER = false;
  public boolean RENAME_SEARCH_NON_CODE_FOR_PARAMETER = false;

  @Override
  public PhpRefactoringSettings getState() {
    // Returns this instance itself, so the serializer reads the live field values and any field
    // change is what gets saved.
    return this;
  }

  @Override
  public void loadState(final PhpRefactoringSettings state) {
    // Copies the loaded values onto this existing object rather than replacing it, so instances
    // already handed out see the loaded values.
    XmlSerializerUtil.copyBean(state, this);
  }

  public static PhpRefactoringSettings getInstance() {
    // The service manager returns a single shared instance, so a change made through one caller is
    // seen by all others.
    return ServiceManager.getService(PhpRefactoringSettings.class);
  }
}
