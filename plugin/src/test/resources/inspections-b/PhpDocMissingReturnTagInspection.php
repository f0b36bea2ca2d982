<?php
/**
 * @param int $number
 */
function twice(int $number) {
  return $number * 2;
}
