<?php // none
function load(): array { return []; }
function show(): void {
  try { $data = load(); } catch (Exception $e) { throw $e; } finally { echo 1; }
  echo count($data);
}
