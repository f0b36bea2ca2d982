<?php // none
class Base {
  public $f;
}
class Child extends Base {}
$c = new Child();
echo $c->f;
