/*
 * Keeps the PHP refactoring options as a persistent state component whose state object is the
 * instance itself. getState hands the live object to the serializer, and loadState copies stored
 * values into it. Refactorings obtain the one instance through getInstance and read or write its
 * public fields directly, so a change is saved without any extra call.
 */
package com.jetbrains.php.refactoring;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.jetbrains.php.lang.psi.elements.PhpModifier;

import org.jetbrains.annotations.NotNull;

/**
 * Persisted to other.xml under this name. Each public field below is one stored setting, and its
 * initializer is the default.
 */
@State(
  name = "PhpRefactoringSettings",
  storages = @Storage("other.xml")
)
public class PhpRefactoringSettings implements PersistentStateComponent<PhpRefactoringSettings> {

  public boolean RENAME_FIELD_ACCESSORS = true;
  /** Whether the in-place Extract Method adds a PHPDoc comment to the new function. */
  public boolean EXTRACT_METHOD_GENERATE_PHPDOC = false;
  public boolean RENAME_PARAMETERS = true;
  /**
   * The field name is the key under which the value is stored, so renaming this field would lose
   * the values users have already saved.
   */
  public boolean RENAME_CLASS_INHERITORS_AND_REATED_FILES = true;
  public boolean RENAME_CLASS_IN_FILE = true;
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
  public boolean IMPORT_CLASS_ALWAYS_CREATE_ALIAS = false;
  public boolean INLINE_LOCAL_THIS = false;

  /**
   * Enum-typed settings hold the visibility preselected for a new method (public by default) or a
   * new field (private by default).
   */
  public PhpModifier.Access EXTRACT_METHOD_DEFAULT_VISIBILITY = PhpModifier.Access.PUBLIC;
  public PhpModifier.Access EXTRACT_FIELD_DEFAULT_VISIBILITY = PhpModifier.Access.PRIVATE;

  public boolean MOVE_CLASS_SEARCH_IN_COMMENTS_AND_STRINGS = false;
  public boolean MOVE_CLASS_SEARCH_IN_TEXT_OCCURRENCES = false;
  public boolean MOVE_NAMESPACE_SEARCH_IN_COMMENTS_AND_STRINGS = false;
  public boolean MOVE_NAMESPACE_SEARCH_IN_TEXT_OCCURRENCES = false;

  @Override
  public PhpRefactoringSettings getState() {
    // No copy is made, so whatever the fields hold at save time is what gets written, and a
    // setting changed through getInstance is saved with it.
    return this;
  }

  @Override
  public void loadState(@NotNull PhpRefactoringSettings state) {
    // The loaded values are copied into this object rather than replacing it, so references
    // already obtained from getInstance see them.
    XmlSerializerUtil.copyBean(state, this);
  }

  /**
   * Returns the one registered service instance that holds the stored settings.
   */
  public static PhpRefactoringSettings getInstance() {
    // Each call returns the same instance, so every caller works on one shared set of settings.
    return ServiceManager.getService(PhpRefactoringSettings.class);
  }

}
