<?php
class Exception {}
class RuntimeException extends Exception {}

try {
  echo 1;
} catch (RuntimeException $e) {
  echo 2;
} catch (Exception $e) {
  echo 3;
}
