<?php
function same($value) {
  return $value;
}
