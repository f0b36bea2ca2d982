<?php
class Greeter {
  public function greet() {}
}
(new Greeter())->greet();
