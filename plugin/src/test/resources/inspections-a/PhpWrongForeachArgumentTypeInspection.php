<?php // line 3
$i = 5;
foreach ($i as $v) {
}
