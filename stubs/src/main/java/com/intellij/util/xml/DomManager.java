// Stand-in for the IDE platform's DomManager: gives the DOM view of XML files. Here a DOM element is a
// java.lang.reflect.Proxy of its interface over an XML tag: @Attribute getters give attribute values (converted by
// their @Convert converter, or as String, Boolean or Integer), @SubTagList getters the child tags of that name, and
// default methods run as written. Extenders and file descriptions are not consulted.
package com.intellij.util.xml;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DomManager {
  public static DomManager getDomManager(Project project) {
    return ServiceManager.getService(project, DomManager.class);
  }

  @SuppressWarnings("unchecked")
  public <T extends DomElement> DomFileElement<T> getFileElement(XmlFile file, Class<T> domClass) {
    XmlTag root = file.getRootTag();
    if (root == null) return null;
    DomFileElement<T>[] fileElement = new DomFileElement[1];
    fileElement[0] = (DomFileElement<T>)proxy(DomFileElement.class, new Handler(null, null, root, null, null) {
      @Override
      Object invokeOwn(Object proxy, Method method, Object[] args) {
        return method.getName().equals("getRootElement") ? element(domClass, root, fileElement[0]) : NONE;
      }
    });
    return fileElement[0];
  }

  public DomElement getDomElement(XmlTag tag) {
    return null;
  }

  public void addDomEventListener(DomEventListener listener, Disposable parentDisposable) {
  }

  private static Object proxy(Class<?> type, InvocationHandler handler) {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
  }

  static <T> T element(Class<T> type, XmlTag tag, DomElement parent) {
    return type.cast(proxy(type, new Handler(type, tag, tag, parent, tag.getName())));
  }

  private static final Object NONE = new Object();

  private static class Handler implements InvocationHandler {
    final Class<?> myType;
    final XmlElement myXmlElement;
    final XmlTag myTag;
    final DomElement myParent;
    final String myName;

    Handler(Class<?> type, XmlElement xmlElement, XmlTag tag, DomElement parent, String name) {
      myType = type;
      myXmlElement = xmlElement;
      myTag = tag;
      myParent = parent;
      myName = name;
    }

    Object invokeOwn(Object proxy, Method method, Object[] args) {
      return NONE;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      Object own = invokeOwn(proxy, method, args);
      if (own != NONE) return own;
      switch (method.getName()) {
        case "equals": return args[0] != null && Proxy.isProxyClass(args[0].getClass()) &&
                              Proxy.getInvocationHandler(args[0]) instanceof Handler && sameAs((Handler)Proxy.getInvocationHandler(args[0]));
        case "hashCode": return Objects.hash(myXmlElement, myName);
        case "toString": return (myType == null ? "DomFileElement" : myType.getSimpleName()) + ":" + myName;
        case "getXmlTag":
        case "ensureTagExists": return myTag;
        case "getXmlElement": return myXmlElement;
        case "getXmlElementName": return myName;
        case "getParent": return myParent;
      }
      Attribute attribute = method.getAnnotation(Attribute.class);
      if (attribute != null) {
        Convert convert = method.getAnnotation(Convert.class);
        Class<?> valueClass = typeArgument(method);
        return proxy(GenericAttributeValue.class, new AttributeHandler(myTag, (DomElement)proxy, attribute.value(), valueClass,
                                                                    convert == null ? null : convert.value().getDeclaredConstructor().newInstance()));
      }
      SubTagList subTags = method.getAnnotation(SubTagList.class);
      if (subTags != null) {
        List<Object> result = new ArrayList<>();
        Class<?> childClass = typeArgument(method);
        for (XmlTag child : myTag.getSubTags()) {
          if (subTags.value().equals(child.getName())) {
            result.add(element(childClass, child, (DomElement)proxy));
          }
        }
        return result;
      }
      if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
      Class<?> returnType = method.getReturnType();
      return returnType == boolean.class ? false : returnType == int.class ? 0 : null;
    }

    boolean sameAs(Handler other) {
      return getClass() == other.getClass() && Objects.equals(myType, other.myType) && Objects.equals(myXmlElement, other.myXmlElement) &&
             Objects.equals(myName, other.myName) && Objects.equals(myTag, other.myTag);
    }
  }

  private static Class<?> typeArgument(Method method) {
    if (method.getGenericReturnType() instanceof ParameterizedType) {
      java.lang.reflect.Type argument = ((ParameterizedType)method.getGenericReturnType()).getActualTypeArguments()[0];
      if (argument instanceof Class) return (Class<?>)argument;
      if (argument instanceof ParameterizedType) return (Class<?>)((ParameterizedType)argument).getRawType();
    }
    return Object.class;
  }

  private static final class AttributeHandler extends Handler {
    private final Class<?> myValueClass;
    private final Converter<?> myConverter;

    AttributeHandler(XmlTag tag, DomElement parent, String name, Class<?> valueClass, Converter<?> converter) {
      super(null, null, tag, parent, name);
      myValueClass = valueClass;
      myConverter = converter;
    }

    private XmlAttribute attribute() {
      for (XmlAttribute attribute : myTag.getAttributes()) {
        if (attribute.getName().equals(myName)) return attribute;
      }
      return null;
    }

    @Override
    Object invokeOwn(Object proxy, Method method, Object[] args) {
      XmlAttribute attribute = attribute();
      String raw = attribute == null ? null : attribute.getValue();
      switch (method.getName()) {
        case "getXmlElement":
        case "getXmlAttribute": return attribute;
        case "getXmlAttributeValue": return attribute == null ? null : attribute.getValueElement();
        case "getRawText":
        case "getStringValue": return raw;
        case "getValue": {
          if (raw == null) return null;
          if (myConverter != null) {
            ConvertContext context = new ConvertContext() {
              @Override
              public DomElement getInvocationElement() {
                return (DomElement)proxy;
              }
            };
            return myConverter.fromString(raw, context);
          }
          if (myValueClass == Boolean.class) return Boolean.valueOf(raw);
          if (myValueClass == Integer.class) {
            try {
              return Integer.valueOf(raw.trim());
            }
            catch (NumberFormatException e) {
              return null;
            }
          }
          return myValueClass == String.class ? raw : null;
        }
      }
      return NONE;
    }
  }
}
