<?php
$number = 1;
echo match ($number) {
  'one' => 'a',
  default => 'b',
};
