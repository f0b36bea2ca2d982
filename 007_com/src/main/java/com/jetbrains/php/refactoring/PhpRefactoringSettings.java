/*
 * Holds the PHP refactoring options for rename, import aliasing, extract visibility and move
 * search as public fields, which the platform persists under the PhpRefactoringSettings state in
 * other.xml. getState hands the live instance to the serializer, loadState copies loaded values
 * back onto it, and getInstance fetches the registered service.
 */
package com.jetbrains.php.refactoring;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.jetbrains.php.lang.psi.elements.PhpModifier;

@State(name="PhpRefactoringSettings", storages = {@Storage("other.xml")})
public class PhpRefactoringSettings implements PersistentStateComponent<PhpRefactoringSettings> {
    // These rename options start switched on, while the paired flags below start off and, per
    // element kind, widen a rename's search into comments and non-code text.
    public boolean RENAME_FIELD_ACCESSORS = true;
    public boolean RENAME_PARAMETERS = true;
    public boolean RENAME_CLASS_INHERITORS = true;

    public boolean RENAME_CONTAINING_FILE = true;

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

    // A method created by extract method defaults to public, while an extracted field defaults to
    // private.
    public PhpModifier.Access EXTRACT_METHOD_DEFAULT_VISIBILITY = PhpModifier.Access.PUBLIC;

    public PhpModifier.Access EXTRACT_FIELD_DEFAULT_VISIBILITY = PhpModifier.Access.PRIVATE;

    public boolean MOVE_CLASS_SEARCH_IN_COMMENTS_AND_STRINGS = false;
    public boolean MOVE_CLASS_SEARCH_IN_TEXT_OCCURRENCES = false;
    public boolean MOVE_NAMESPACE_SEARCH_IN_COMMENTS_AND_STRINGS = false;
    public boolean MOVE_NAMESPACE_SEARCH_IN_TEXT_OCCURRENCES = false;

    // Returns this object itself, so the serializer reads the current field values directly.
    public PhpRefactoringSettings getState() {
        return this;
    }

    // Copies the loaded values into this instance rather than swapping instances, so code already
    // holding the service sees the loaded settings.
    public void loadState(PhpRefactoringSettings state) {
        XmlSerializerUtil.copyBean(state, this);
    }

    public static PhpRefactoringSettings getInstance() {
        return ServiceManager.getService(PhpRefactoringSettings.class);
    }
}
