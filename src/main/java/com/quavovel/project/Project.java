package com.quavovel.project;

/**
 * A project run by a ProjectThread: init() once, then run() over and over until stop().
 */
public interface Project {
	public void init();

	public void run() throws InterruptedException;

	public void stop();
}
