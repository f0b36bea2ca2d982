<?php
$flag = true;
echo match ($flag) {
  true => 'yes',
  default => 'no',
};
