<?php // line 8
namespace Doctrine\ORM {
  class QueryBuilder {
    public function from($from, $alias) { return $this; }
  }
}
namespace App {
  (new \Doctrine\ORM\QueryBuilder())->from('Unknown', 'u');
}
