<?php
abstract class Base {
  abstract static function make();
}
