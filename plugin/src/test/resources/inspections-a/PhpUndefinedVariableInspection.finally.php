<?php // none
function load(): array { return []; }
function show(): void {
  try { $data = load(); } catch (Exception $e) { throw $e; } finally { echo 1; }
  echo count($data);
}
function g(int $n): int { try { $r = load(); } catch (Exception $e) { return $n; } finally { echo 1; } return count($r); }
function read(string $path): string { $h = fopen($path, 'rb'); try { if ($h === false) { return ''; } $data = (string) stream_get_contents($h); } finally { if ($h !== false) { fclose($h); } } return strtoupper($data); }
