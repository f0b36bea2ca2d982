<?php
function fill() {
  $result = [];
  for ($i = 0; $i < 10; $i++) {
    $result[$i] = 0;
  }
  return $result;
}
