<?php // line 5
class A {
  public function d() {}
}
A::d();
