<?php
interface Store {
  public function find(int $id);
}

abstract class BaseStore implements Store {
  abstract protected function table(): string;
}
