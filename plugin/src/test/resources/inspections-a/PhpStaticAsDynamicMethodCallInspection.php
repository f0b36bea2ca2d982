<?php // line 6
class A {
  public static function s() {}
}
$a = new A();
$a->s();
