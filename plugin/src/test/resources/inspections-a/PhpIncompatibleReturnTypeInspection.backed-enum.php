<?php // none at PHP820
enum Size: int { case Small = 1; public function raw(): int { return $this->value; } }
enum Suit: string { case H = 'h'; public function code(): string { return $this->value; } }
