var shopReady = true;
