<?php
class Plain {}
$plain = new Plain();
echo 'x' . $plain;
