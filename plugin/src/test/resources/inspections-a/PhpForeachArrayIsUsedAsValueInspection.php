<?php // line 3
$items = [1, 2];
foreach ($items as $items) {
}
