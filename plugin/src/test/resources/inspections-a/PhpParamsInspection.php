<?php // line 5
class A {}
class B {}
function f(A $a) {}
f(new B());
