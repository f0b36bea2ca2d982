<?php
function allPositive(array $numbers): bool {
  foreach ($numbers as $number) {
    if ($number <= 0) {
      return false;
    }
  }
  return true;
}
