<?php // none
class Shape { public function area(): float { return 1.0; } }
class Bag implements IteratorAggregate { public function getIterator(): Iterator { return new ArrayIterator([]); } }
function show(Bag $bag, iterable $it, Generator $gen, object $obj) {
  foreach ($bag as $a) { $a->area(); }
  foreach ($it as $b) { $b->area(); }
  foreach ($gen as $c) { $c->area(); }
  foreach ($obj as $d) { $d->area(); }
}
