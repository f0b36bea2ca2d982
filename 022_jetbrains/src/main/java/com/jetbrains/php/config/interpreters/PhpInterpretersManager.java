/*
 * Keeps the application-wide list of PHP interpreters and persists it as XML in php.xml under the
 * "PhpInterpreters" component. getState writes one interpreter element per entry, leaving out
 * default-valued fields, and lets each interpreter's SDK type add its extra data into the same
 * element. loadState rebuilds the list from those elements the same way. getInterpreters and
 * setInterpreters copy the list, so callers never share the stored ArrayList. The name and id
 * lookups scan the list in order and return the first match.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.SerializationFilter;
import com.intellij.util.xmlb.SkipDefaultValuesSerializationFilters;
import com.intellij.util.xmlb.XmlSerializer;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
  name = "PhpInterpreters",
  storages = @Storage(file = "$APP_CONFIG$/php.xml"))
public class PhpInterpretersManager implements PersistentStateComponent<Element> {
  /**
   * Fields left at their default values are not written, so they keep the class's defaults when
   * deserialized.
   */
  private final static SerializationFilter myFilter = new SkipDefaultValuesSerializationFilters();
  private final static String INTERPRETERS = "interpreters";
  private final static String INTERPRETER = "interpreter";
  private final static String ROOT = "root";

  /**
   * List order is saved and restored as is, and it is the order the lookups scan.
   */
  private List<PhpInterpreter> myInterpreters = new ArrayList<PhpInterpreter>();

  public static PhpInterpretersManager getInstance() {
    return ServiceManager.getService(PhpInterpretersManager.class);
  }

  @Override
  public Element getState() {
    final Element root = new Element(ROOT);
    // With no interpreters, only an empty root is saved; loadState reads the missing child element
    // as an empty list.
    if (myInterpreters.isEmpty()) {
      return root;
    }
    final Element element = new Element(INTERPRETERS);
    for (PhpInterpreter interpreter : myInterpreters) {
      final Element interpreterElement = XmlSerializer.serialize(interpreter, myFilter);
      final SdkAdditionalData additionalData = interpreter.getSdkAdditionalData();
      if (additionalData != null) {
        // The SDK type writes its extra data into the interpreter's own element, so loadState must
        // read it back from that element with the same type.
        interpreter.getSdkType().saveAdditionalData(additionalData, interpreterElement);
      }
      element.addContent(interpreterElement);
    }
    root.addContent(element);
    return root;
  }

  @Override
  public void loadState(final Element element) {
    // Clearing first makes a reload replace the list rather than append to it.
    myInterpreters.clear();
    final Element interpretersElement = element.getChild(INTERPRETERS);
    // an empty list is saved without the interpreters element
    if (interpretersElement == null) {
      return;
    }
    // JDOM returns a raw List here, hence the cast of each child.
    final List children = interpretersElement.getChildren(INTERPRETER);
    for (Object o : children) {
      final Element interpreterElement = (Element)o;
      PhpInterpreter interpreter = XmlSerializer.deserialize(interpreterElement, PhpInterpreter.class);
      // Elements that fail to deserialize to an interpreter are dropped without error.
      if (interpreter != null) {
        final SdkAdditionalData data = interpreter.getSdkType().loadAdditionalData(interpreter, interpreterElement);
        interpreter.setSdkAdditionalData(data);
        myInterpreters.add(interpreter);
      }
    }
  }

  @NotNull
  public List<PhpInterpreter> getInterpreters() {
    final ArrayList<PhpInterpreter> result = new ArrayList<PhpInterpreter>(myInterpreters);
    return result;
  }

  public void setInterpreters(@NotNull List<PhpInterpreter> interpreters) {
    // Copies the list, so later edits to the caller's list do not reach the manager.
    myInterpreters = new ArrayList<PhpInterpreter>(interpreters);
  }

  @Nullable
  public PhpInterpreter findInterpreter(@Nullable final String interpreterName) {
    // A null name returns null without searching. With duplicate names, the earliest entry in the
    // list wins.
    return interpreterName == null ? null : ContainerUtil.find(myInterpreters, new Condition<PhpInterpreter>() {
      @Override
      public boolean value(PhpInterpreter interpreter) {
        return interpreterName.equals(interpreter.getName());
      }
    });
  }

  @Nullable
  public String findInterpreterId(@Nullable final String interpreterName) {
    final PhpInterpreter phpInterpreter = findInterpreter(interpreterName);
    return phpInterpreter == null ? null : phpInterpreter.getId();
  }

  @Nullable
  public PhpInterpreter findInterpreterById(@Nullable final String interpreterId) {
    // Both null and "" ids return null before any search.
    if (StringUtil.isEmpty(interpreterId)) {
      return null;
    }
    return ContainerUtil.find(myInterpreters, new Condition<PhpInterpreter>() {
      @Override
      public boolean value(PhpInterpreter interpreter) {
        return interpreterId.equals(interpreter.getId());
      }
    });
  }

  @Nullable
  public PhpSdkAdditionalData findInterpreterDataById(@Nullable final String interpreterId) {
    final PhpInterpreter phpInterpreter = findInterpreterById(interpreterId);
    // Null when no interpreter has the id; otherwise whatever additional data that interpreter
    // holds.
    return phpInterpreter == null ? null : phpInterpreter.getPhpSdkAdditionalData();
  }

  @Nullable
  public String findInterpreterName(@Nullable final String interpreterId) {
    final PhpInterpreter phpInterpreter = findInterpreterById(interpreterId);
    return phpInterpreter == null ? null : phpInterpreter.getName();
  }
}
