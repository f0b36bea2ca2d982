// Stand-in for the IDE platform's workspace-model EntityType: makes builders for an entity interface.
package com.intellij.platform.workspace.storage

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy

abstract class EntityType<T : WorkspaceEntity, B : WorkspaceEntity.Builder<T>> {
  abstract val entityClass: Class<T>

  /** A builder that keeps its properties in a map and also serves as the entity. */
  @Suppress("UNCHECKED_CAST")
  fun builder(): B {
    val builderClass = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[1] as Class<B>
    val values = HashMap<String, Any?>()
    return Proxy.newProxyInstance(builderClass.classLoader, arrayOf(builderClass, entityClass)) { proxy, method, args ->
      val name = method.name
      when {
        name == "equals" -> proxy === args!![0]
        name == "hashCode" -> System.identityHashCode(proxy)
        name == "toString" -> entityClass.simpleName + values
        name.startsWith("set") && args?.size == 1 -> { values[name.substring(3)] = args[0]; null }
        name.startsWith("get") -> values[name.substring(3)]
        name.startsWith("is") -> values[name.substring(2)] ?: false
        else -> null
      }
    } as B
  }
}
