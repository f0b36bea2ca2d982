package com.intellij.docker;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;

/** Platform objects for the tests: an interface whose named methods return the given values. */
public final class TestProxies {
  private TestProxies() {
  }

  public static <T> T of(Class<T> anInterface, Map<String, Object> results) {
    return anInterface.cast(Proxy.newProxyInstance(anInterface.getClassLoader(), new Class<?>[]{anInterface}, (proxy, method, args) -> {
      if (results.containsKey(method.getName())) return results.get(method.getName());
      return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
    }));
  }
}
