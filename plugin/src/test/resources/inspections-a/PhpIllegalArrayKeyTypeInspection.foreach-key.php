<?php // none at PHP820
/** @param array<string, int> $limits */
function over(array $limits): array {
  $result = [];
  foreach ($limits as $customer => $cents) { $result[$customer] = $cents > 10; }
  return $result;
}
