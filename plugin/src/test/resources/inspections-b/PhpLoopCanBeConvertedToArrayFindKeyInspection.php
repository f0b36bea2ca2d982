<?php
function firstNegativeKey(array $numbers) {
  foreach ($numbers as $key => $number) {
    if ($number < 0) {
      return $key;
    }
  }
  return null;
}
