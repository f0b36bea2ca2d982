<? echo 'hello'; ?>
