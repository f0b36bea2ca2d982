// Stand-in for the database plug-in's MetaModel: the object kinds a dialect's models have, by code.
package com.intellij.database.model;

public interface MetaModel {
  default ObjectKind findKind(String code) {
    return code == null ? null : ObjectKind.ourKinds.get(code);
  }
}
