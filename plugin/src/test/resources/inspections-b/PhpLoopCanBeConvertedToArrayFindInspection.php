<?php
function firstNegative(array $numbers) {
  foreach ($numbers as $number) {
    if ($number < 0) {
      return $number;
    }
  }
  return null;
}
