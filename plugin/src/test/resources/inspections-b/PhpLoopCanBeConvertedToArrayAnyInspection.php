<?php
function hasNegative(array $numbers): bool {
  foreach ($numbers as $number) {
    if ($number < 0) {
      return true;
    }
  }
  return false;
}
