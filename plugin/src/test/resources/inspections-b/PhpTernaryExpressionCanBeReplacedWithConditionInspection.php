<?php
function check($a, $b) {
  return $a > $b ? true : false;
}
