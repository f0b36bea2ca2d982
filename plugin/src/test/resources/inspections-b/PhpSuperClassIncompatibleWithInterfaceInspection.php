<?php
interface Runner {
  public function run(int $a);
}
class Base {
  public function run() {}
}
class Child extends Base implements Runner {
}
