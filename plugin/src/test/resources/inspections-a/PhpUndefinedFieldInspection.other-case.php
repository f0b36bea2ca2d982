<?php // line 5
class Bag {}
function one(Bag $bag): void {
    $bag->Name = 1;
    echo $bag->name;
}
