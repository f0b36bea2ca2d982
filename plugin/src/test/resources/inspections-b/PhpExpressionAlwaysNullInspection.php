<?php
function nothing() {
  $value = null;
  return $value;
}
