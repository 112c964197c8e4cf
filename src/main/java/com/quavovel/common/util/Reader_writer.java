package com.quavovel.common.util;

/**
 * A reader/writer lock after Allen Holub's: any number of readers at once, or one writer;
 * waiting writers go before new readers.
 */
public class Reader_writer {
	private int activeReaders = 0;
	private int waitingWriters = 0;
	private boolean writerActive = false;

	public synchronized void requestRead() throws InterruptedException {
		while (writerActive || waitingWriters > 0) wait();
		activeReaders++;
	}

	public synchronized void readAccomplished() {
		if (--activeReaders == 0) notifyAll();
	}

	public synchronized void requestWrite() throws InterruptedException {
		waitingWriters++;
		try {
			while (writerActive || activeReaders > 0) wait();
		} finally {
			if (--waitingWriters == 0) notifyAll();
		}
		writerActive = true;
	}

	public synchronized void writeAccomplished() {
		writerActive = false;
		notifyAll();
	}
}
