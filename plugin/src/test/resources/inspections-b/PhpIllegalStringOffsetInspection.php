<?php
$text = 'abc';
echo $text['key'];
