<?php // none
class A {
  public static function s() {}
  public function d() {}
}
A::s();
$a = new A();
$a->d();
