<?php
function loop(array $items) {
  foreach ($items as $item) {
    echo $item;
  }
}
