<?php // none
function query($q) {
  Parse_Str($q, $out);
  return $out;
}
