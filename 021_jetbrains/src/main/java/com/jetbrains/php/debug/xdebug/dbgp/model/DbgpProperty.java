/*
 * Turns one DBGP property XML element into an immutable value holder: the constructor copies its
 * attributes and text, then builds a DbgpProperty for each nested property element, giving a tree.
 * The type checks compare the type attribute against fixed names. getLoadedValue turns the stored
 * raw text into a display string together with its size.
 */
package com.jetbrains.php.debug.xdebug.dbgp.model;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class DbgpProperty {

  private static final String STRING_TYPE = "string";

  private static final String OBJECT_TYPE = "object";

  private static final String ARRAY_TYPE = "array";

  private static final String BOOL_TYPE = "bool";

  public static final String RESOURCE_TYPE = "resource";

  public static final String NULL_TYPE = "null";

  public static final String UNINITIALIZED_TYPE = "uninitialized";

  private static final Logger LOG = Logger.getInstance(DbgpProperty.class.getName());

  private final String myShortName;

  private final String myFullName;

  private final String myType;

  private final String myClassName;

  private final boolean myIsConstant;

  private final boolean myHasChildren;

  private final String myEncoding;

  /**
   * Element text as received, still base64 when myEncoding says so; only getLoadedValue decodes
   * it.
   */
  private final String myRawValue;

  private final int myValueSize;

  private final int myChildCount;

  private final String myAddress;

  /**
   * Filled once in the constructor and can hold fewer entries than myChildCount, since that count
   * comes from the numchildren attribute and CLASSNAME entries are dropped.
   */
  private final List<DbgpProperty> myLoadedChildren;

  public DbgpProperty(@NotNull Element root) throws IOException {
    myLoadedChildren = new ArrayList<DbgpProperty>();

    myShortName = root.getAttributeValue("name");
    myFullName = root.getAttributeValue("fullname");
    myType = root.getAttributeValue("type");
    myClassName = root.getAttributeValue("classname");
    myIsConstant = DbgpUtil.toBoolean(root.getAttributeValue("constant"));
    myHasChildren = DbgpUtil.toBoolean(root.getAttributeValue("children"));
    myEncoding = root.getAttributeValue("encoding");
    myChildCount = DbgpUtil.toInt(root.getAttributeValue("numchildren"));
    myAddress = root.getAttributeValue("address");
    myValueSize = DbgpUtil.toInt(root.getAttributeValue("size"));
    myRawValue = root.getText();

    // Each nested element in the DBGP namespace builds its own subtree first, so the whole tree is
    // parsed eagerly in one constructor call.
    for (Object o : root.getChildren("property", DbgpUtil.DBGP_NAMESPACE)) {
      DbgpProperty property = new DbgpProperty((Element)o);
      // Entries named exactly CLASSNAME are parsed but not kept, so they never appear among the
      // loaded children.
      if (!"CLASSNAME".equals(property.getShortName())) {
        myLoadedChildren.add(property);
      }
    }
  }

  public String getShortName() {
    return myShortName;
  }

  public String getFullName() {
    return myFullName;
  }

  public String getClassName() {
    return myClassName;
  }

  /**
   * A missing type attribute also counts as initialized, since null does not equal the
   * uninitialized name.
   */
  public boolean isInitialized() {
    return !UNINITIALIZED_TYPE.equals(myType);
  }

  public boolean isNull() {
    return NULL_TYPE.equals(myType);
  }

  public boolean isString() {
    return STRING_TYPE.equals(myType);
  }

  public boolean isArray() {
    return ARRAY_TYPE.equals(myType);
  }

  public boolean isObject() {
    return OBJECT_TYPE.equals(myType);
  }

  public boolean isConstant() {
    return myIsConstant;
  }

  public boolean isBoolean() {
    return BOOL_TYPE.equals(myType);
  }

  public boolean isResource() {
    return RESOURCE_TYPE.equals(myType);
  }

  public boolean hasChildren() {
    return myHasChildren;
  }

  public String getEncoding() {
    return myEncoding;
  }

  public String getLoadedRawValue() {
    return myRawValue;
  }

  /**
   * For base64 values the size is the decoded byte count, not the number of characters in the
   * returned string, which can differ for multibyte charsets.
   */
  public Pair<String, Integer> getLoadedValue(@NotNull String encoding) {
    String rawValue = getLoadedRawValue();
    if ("base64".equals(getEncoding())) {
      try {
        byte[] bytes = new Base64().decode(rawValue.getBytes());
        return Pair.create(new String(bytes, encoding), bytes.length);
      }
      catch (UnsupportedEncodingException e) {
        // An unknown charset name is logged and null is returned instead of a pair, so callers
        // must handle null.
        LOG.error(e);
        return null;
      }
    }
    else {
      // Non-base64 text is returned unchanged with its char length, e.g. "abc" gives ("abc", 3).
      return Pair.create(rawValue, rawValue.length());
    }
  }

  public int getValueSize() {
    return myValueSize;
  }

  public int getChildCount() {
    return myChildCount;
  }

  public List<DbgpProperty> getLoadedChildren() {
    return myLoadedChildren;
  }

  public String getAddress() {
    return myAddress;
  }

}
