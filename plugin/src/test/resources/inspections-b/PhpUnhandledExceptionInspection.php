<?php
class Exception {}

function fail() {
  throw new Exception();
}
