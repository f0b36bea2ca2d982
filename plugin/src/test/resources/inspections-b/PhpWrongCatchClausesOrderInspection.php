<?php
class Exception {}
class RuntimeException extends Exception {}

try {
  echo 1;
} catch (Exception $e) {
  echo 2;
} catch (RuntimeException $e) {
  echo 3;
}
