<?php // none
function fail(): never { throw new Exception(); }
function pick(int $n): string { if ($n > 0) { return 'pos'; } fail(); }
class R {
  function a(int $n): string { if ($n > 0) { return 'pos'; } $this->halt(); }
  private function halt(): never { throw new Exception(); }
}
