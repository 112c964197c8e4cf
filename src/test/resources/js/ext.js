var extValue = 'ext';
