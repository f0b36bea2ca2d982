<?php
$number = 5;
foreach ($number as $item) {
  echo $item;
}
