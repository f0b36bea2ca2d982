<?php // line 4
class A {}
$a = new A();
echo $a->noSuchField;
