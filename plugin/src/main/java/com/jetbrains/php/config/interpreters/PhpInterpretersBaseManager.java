/*
 * Keeps the project's list of PHP interpreters and persists it as XML. getState writes each
 * interpreter under a root/interpreters element, appending SDK-specific data through that
 * interpreter's SDK type. loadState rebuilds the list from such an element, lets the subclass
 * finish each interpreter, then notifies registered listeners. Lookups by name or id scan the live
 * list and return the first match. getInterpreters hands out a copy, setInterpreters stores a copy
 * of its argument, and neither setInterpreters nor addInterpreter notifies listeners.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.SerializationFilter;
import com.intellij.util.xmlb.SkipDefaultValuesSerializationFilters;
import com.intellij.util.xmlb.XmlSerializer;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpInterpretersBaseManager implements PersistentStateComponent<Element>, PhpInterpretersManager {
  /**
   * Not final because setInterpreters swaps in a new list instead of mutating this one.
   */
  private List<PhpInterpreter> myInterpreters = new ArrayList<PhpInterpreter>();
  /**
   * Shared by every serialized interpreter so that fields still at their default values are left
   * out of the XML.
   */
  private static final SerializationFilter myFilter = new SkipDefaultValuesSerializationFilters();
  private static final String INTERPRETERS = "interpreters";
  private static final String INTERPRETER = "interpreter";
  private static final String ROOT = "root";
  /**
   * Filled through addListener, which ties each registration to a project so the listener is
   * dropped when that project is disposed.
   */
  private final List<PhpInterpretersStateListener> myStateListeners = new SmartList<PhpInterpretersStateListener>();

  @Override
  public Element getState() {
    final Element root = new Element(ROOT);

    // An empty list produces a bare root with no interpreters child, which loadState reads back as
    // an empty list.
    if (myInterpreters.isEmpty()) {
      return root;
    }

    final Element interpretersElement = new Element(INTERPRETERS);

    for (PhpInterpreter interpreter : myInterpreters) {
      Element interpreterElement = XmlSerializer.serialize(interpreter, myFilter);
      final SdkAdditionalData sdkAdditionalData = interpreter.getSdkAdditionalData();
      if (sdkAdditionalData != null) {
        // The additional data goes into the same element the serializer produced, so loadState can
        // read it back from that element through the same SDK type.
        interpreter.getSdkType().saveAdditionalData(sdkAdditionalData, interpreterElement);
      }
      interpretersElement.addContent(interpreterElement);
    }

    root.addContent(interpretersElement);

    return root;
  }

  @Override
  public void loadState(@NotNull Element root) {
    // Clearing first means any state lacking interpreters or interpreter children leaves an empty
    // list, never a stale one.
    myInterpreters.clear();
    final Element interpretersElement = root == null ? null : root.getChild(INTERPRETERS);
    final List interpreterElements = interpretersElement == null ? null : interpretersElement.getChildren(INTERPRETER);

    if (interpreterElements == null) {
      // On this early exit the listeners are still told about the update, because the list was
      // just cleared.
      onInterpretersUpdate();
      return;
    }

    for (Object interpreterObject : interpreterElements) {
      final Element interpreterElement = (Element)interpreterObject;
      final PhpInterpreter interpreter = XmlSerializer.deserialize(interpreterElement, PhpInterpreter.class);
      // The SDK type is taken from the freshly deserialized interpreter, so the element must
      // already carry enough for getSdkType to resolve before the extra data is read.
      final SdkAdditionalData sdkAdditionalData = interpreter.getSdkType().loadAdditionalData(interpreter, interpreterElement);
      interpreter.setSdkAdditionalData(sdkAdditionalData);
      // The subclass hook runs before the interpreter joins the list, so lookups never see a
      // half-initialized entry.
      finishInitialization(interpreter);
      myInterpreters.add(interpreter);
    }

    onInterpretersUpdate();
  }

  protected void onInterpretersUpdate() {
    for (PhpInterpretersStateListener listener : myStateListeners) {
      listener.onInterpretersUpdate();
    }
  }

  protected abstract void finishInitialization(@NotNull PhpInterpreter interpreter);

  @Override
  public void addListener(@NotNull Project project, @NotNull PhpInterpretersStateListener listener) {
    ContainerUtil.add(listener, myStateListeners, project);
  }

  @NotNull
  @Override
  public List<PhpInterpreter> getInterpreters() {
    // A copy, so callers can modify the returned list without touching the stored one.
    return new ArrayList<PhpInterpreter>(myInterpreters);
  }

  @Override
  public void setInterpreters(@NotNull List<PhpInterpreter> interpreters) {
    myInterpreters = new ArrayList<PhpInterpreter>(interpreters);
  }

  @Override
  public void addInterpreter(@NotNull PhpInterpreter interpreter) {
    myInterpreters.add(interpreter);
  }

  @Nullable
  @Override
  public PhpInterpreter findInterpreter(@Nullable final String interpreterName) {
    // A null name returns null without scanning; with duplicate names the earliest entry wins.
    return interpreterName == null ? null : ContainerUtil.find(myInterpreters, item -> interpreterName.equals(item.getName()));
  }

  @Nullable
  @Override
  public String findInterpreterId(@Nullable String interpreterName) {
    final PhpInterpreter interpreter = findInterpreter(interpreterName);
    return interpreter == null ? null : interpreter.getId();
  }

  @Nullable
  @Override
  public PhpInterpreter findInterpreterById(@Nullable final String interpreterId) {
    // Both null and "" return null; otherwise the first interpreter whose id equals the argument
    // is returned.
    if (StringUtil.isEmpty(interpreterId)) {
      return null;
    }
    return ContainerUtil.find(myInterpreters, item -> interpreterId.equals(item.getId()));
  }

  @Nullable
  @Override
  public PhpSdkAdditionalData findInterpreterDataById(@Nullable String interpreterId) {
    final PhpInterpreter interpreter = findInterpreterById(interpreterId);
    return interpreter == null ? null : interpreter.getPhpSdkAdditionalData();
  }

  @Nullable
  @Override
  public String findInterpreterName(@Nullable String interpreterId) {
    final PhpInterpreter interpreter = findInterpreterById(interpreterId);
    return interpreter == null ? null : interpreter.getName();
  }
}
