<?php // none
class Base {
  public function m() {}
}
class Child extends Base {}
$c = new Child();
$c->m();
