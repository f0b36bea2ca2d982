<?php
function greet($name, $greeting = 'hello') {}
greet('bob', 'hello');
