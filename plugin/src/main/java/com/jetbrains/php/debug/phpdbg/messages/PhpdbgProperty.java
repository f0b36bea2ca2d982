/*
 * Value object for one PHP variable, constant or structure member as reported by phpdbg, answering
 * type questions by comparing a type tag string against fixed names. The value is kept raw and
 * decoded on request by getLoadedValue, which turns base64 text into a string in a caller-chosen
 * charset. Child members may be loaded up front, and append merges a second description of the
 * same value into this one, filling a missing name and missing children.
 */
package com.jetbrains.php.debug.phpdbg.messages;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Base64;
import com.jetbrains.php.debug.TypeInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpdbgProperty implements TypeInfo {
  private static final Logger LOG = Logger.getInstance(PhpdbgProperty.class.getName());
  public static final String RESOURCE_TYPE = "resource";
  public static final String NULL_TYPE = "null";
  public static final String UNINITIALIZED_TYPE = "uninitialized";
  private static final String STRING_TYPE = "string";
  private static final String OBJECT_TYPE = "object";
  private static final String ARRAY_TYPE = "array";
  private static final String BOOL_TYPE = "bool";
  public static final String INT_TYPE = "int";
  public static final String FLOAT_TYPE = "float";
  public static final String DOUBLE_TYPE = "double";
  /**
   * Eight tags; the resource and uninitialized tags are left out of this list.
   */
  public static final String[] TYPES = { PhpdbgProperty.ARRAY_TYPE, PhpdbgProperty.BOOL_TYPE, PhpdbgProperty.STRING_TYPE, PhpdbgProperty.OBJECT_TYPE, PhpdbgProperty.INT_TYPE, PhpdbgProperty.FLOAT_TYPE, PhpdbgProperty.DOUBLE_TYPE, PhpdbgProperty.NULL_TYPE };
  private String myShortName;
  private String myFullName;
  private final String myType;
  private final String myClassName;
  private final boolean myIsConstant;
  private final String myEncoding;

  private final String myRawValue;
  private final String myAddress;

  private final int myValueSize;
  private final int myRefCount;

  private boolean myHasChildren;
  private int myChildCount;
  /**
   * Never null: starts empty and is replaced only by append, which takes another property's list.
   */
  private List<PhpdbgProperty> myLoadedChildren = new ArrayList<PhpdbgProperty>();

  public PhpdbgProperty(final String shortName, final String fullName, final String type, final String className,
                        final String address, final String rawValue,
                        final int valueSize, final boolean isConstant, final boolean hasChildren, final int refCount,
                        final int childCount, @Nullable final List<PhpdbgProperty> children) {
    myShortName = shortName;
    myFullName = fullName;
    myType = type;
    myClassName = className;
    myIsConstant = isConstant;
    myHasChildren = hasChildren;
    myRefCount = refCount;
    myChildCount = childCount;
    myAddress = address;
    myRawValue = rawValue;
    myValueSize = valueSize;
    myEncoding = "";

    // A null or empty children argument leaves the list empty rather than null.
    if (children != null && !children.isEmpty()) myLoadedChildren.addAll(children);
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
   * Any tag other than uninitialized, including a null tag, counts as initialized.
   */
  public boolean isInitialized() {
    return !UNINITIALIZED_TYPE.equals(myType);
  }

  @Override
  public boolean isNull() {
    return NULL_TYPE.equals(myType);
  }

  @Override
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

  @Override
  public boolean isBoolean() {
    return BOOL_TYPE.equals(myType);
  }

  @Override
  public boolean isNumber() {
    // Three tags count as numbers, so int, float and double values all return true here.
    return INT_TYPE.equals(myType) || FLOAT_TYPE.equals(myType) || DOUBLE_TYPE.equals(myType);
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
   * With base64 encoding the raw text is decoded and the bytes turned into a string in the given
   * charset, paired with the decoded byte count; an unknown charset is logged and null returned.
   * Otherwise the raw text is returned with its character count, so raw "abc" gives ("abc", 3).
   */
  public Pair<String, Integer> getLoadedValue(@NotNull final String encoding) {
    final String rawValue = getLoadedRawValue();
    if ("base64".equals(getEncoding())) {
      try {
        byte[] decoded = Base64.decode(rawValue);
        return Pair.create(new String(decoded, encoding), decoded.length);
      }
      catch (UnsupportedEncodingException e) {
        LOG.error(e);
      }

      return null;
    }

    return Pair.create(rawValue, rawValue.length());
  }

  public int getValueSize() {
    return myValueSize;
  }

  public int getChildCount() {
    return myChildCount;
  }

  /**
   * Returns the live list, so changes made by the caller show up in this property.
   */
  public List<PhpdbgProperty> getLoadedChildren() {
    return myLoadedChildren;
  }

  public String getAddress() {
    return myAddress;
  }

  /**
   * Merges another description of the same value into this one and returns this for chaining. The
   * name is taken only when this short name is null or empty, and the full name is then set to
   * that short name rather than to the other's full name. Child data is taken only when this has
   * none, and the other property's list is then shared, not copied.
   */
  public PhpdbgProperty append(@NotNull PhpdbgProperty property) {
    if (StringUtil.isEmpty(myShortName)) {
      myShortName = property.getShortName();
      myFullName = myShortName;
    }

    if (!myHasChildren) {
      myHasChildren = property.hasChildren();
      myChildCount = property.getChildCount();
      myLoadedChildren = property.getLoadedChildren();
    }
    return this;
  }
}
