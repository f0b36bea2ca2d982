<?php // none at PHP820
class Repo {
  private array $items = [];
  public static function with(array $items): static {
    $repo = new static();
    foreach ($items as $i) { $repo->add($i); }
    return $repo;
  }
  public function add(int $i): static { $this->items[] = $i; return $this; }
}
