package com.quavovel.parser.dom.w3c.html;

import com.quavovel.common.util.NamedThreadFactory;
import com.quavovel.parser.js.JSUtils;
import com.quavovel.parser.js.JavascriptExecutionException;
import com.quavovel.parser.js.JavascriptExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Runs the setTimeout and setInterval code of windows, one task at a time.
 * A window's tasks wait until the window is started (its DOM is ready), and
 * are dropped when the window is cleared or stopped.
 */
public class WindowTaskScheduler
{
	private static final Logger logger = Logger.getLogger(WindowTaskScheduler.class);

	private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1,
			new NamedThreadFactory("WindowTaskScheduler"));

	private final HashMap<Window, WindowTasks> windows = new HashMap<Window, WindowTasks>();

	private int lastId = 0;

	private static class WindowTasks
	{
		boolean started = false;
		final HashMap<Integer, Task> tasks = new HashMap<Integer, Task>();
	}

	private class Task implements Runnable
	{
		final int id;
		final Window window;
		final Object code;
		final int ms;
		final boolean repeat;
		ScheduledFuture<?> future;

		Task(int id, Window window, Object code, int ms, boolean repeat)
		{
			this.id = id;
			this.window = window;
			this.code = code;
			this.ms = ms;
			this.repeat = repeat;
		}

		void schedule()
		{
			future = repeat ? executor.scheduleWithFixedDelay(this, ms, ms, TimeUnit.MILLISECONDS)
					: executor.schedule(this, ms, TimeUnit.MILLISECONDS);
		}

		public void run()
		{
			if (!repeat)
			{
				synchronized (WindowTaskScheduler.this)
				{
					WindowTasks wt = windows.get(window);
					if (wt == null || wt.tasks.remove(id) == null)
					{
						return; // cancelled meanwhile
					}
				}
			}
			if (window.isStopped())
			{
				return;
			}
			window.incrementJSExecutionCount();
			try
			{
				JavascriptExecutor.execute(window, window, code);
			}
			catch (JavascriptExecutionException e)
			{
				logger.debug("Timer code failed: " + JSUtils.decompile(code), e);
			}
			catch (RuntimeException e)
			{
				logger.error("Timer code failed: " + JSUtils.decompile(code), e);
			}
			finally
			{
				window.decrementJSExecutionCount();
			}
		}
	}

	private WindowTasks tasksOf(Window w)
	{
		WindowTasks wt = windows.get(w);
		if (wt == null)
		{
			wt = new WindowTasks();
			windows.put(w, wt);
		}
		return wt;
	}

	/**
	 * Schedules script code (a String or a Function) of a window.
	 * 
	 * @return the id that clearTimeout / clearInterval take
	 */
	public synchronized int scheduleTask(Window w, Object code, int ms, boolean repeat)
	{
		if (executor.isShutdown())
		{
			return -1;
		}
		Task task = new Task(++lastId, w, code, ms, repeat);
		WindowTasks wt = tasksOf(w);
		wt.tasks.put(task.id, task);
		if (wt.started)
		{
			task.schedule();
		}
		return task.id;
	}

	/**
	 * Runs agent work after a delay, whatever the state of the windows.
	 */
	public synchronized void scheduleTask(final Runnable r, int ms)
	{
		if (executor.isShutdown())
		{
			return;
		}
		executor.schedule(new Runnable()
		{
			public void run()
			{
				try
				{
					r.run();
				}
				catch (RuntimeException e)
				{
					logger.error("Scheduled task failed", e);
				}
			}
		}, ms, TimeUnit.MILLISECONDS);
	}

	public synchronized void cancelTask(Window w, int id)
	{
		WindowTasks wt = windows.get(w);
		Task task = wt == null ? null : wt.tasks.remove(id);
		if (task != null && task.future != null)
		{
			task.future.cancel(false);
		}
	}

	/**
	 * A new document: the window's tasks wait for its start again.
	 */
	public synchronized void initForWindow(Window w)
	{
		clear(w);
		windows.put(w, new WindowTasks());
	}

	/**
	 * The window's DOM is ready: its waiting tasks are scheduled.
	 */
	public synchronized void start(Window w)
	{
		WindowTasks wt = tasksOf(w);
		if (wt.started || executor.isShutdown())
		{
			return;
		}
		wt.started = true;
		for (Task task : wt.tasks.values())
		{
			task.schedule();
		}
	}

	public synchronized void stop(Window w)
	{
		clear(w);
		windows.remove(w);
	}

	/**
	 * Drops every task of the window.
	 */
	public synchronized void clear(Window w)
	{
		WindowTasks wt = windows.get(w);
		if (wt == null)
		{
			return;
		}
		for (Task task : new ArrayList<Task>(wt.tasks.values()))
		{
			if (task.future != null)
			{
				task.future.cancel(false);
			}
		}
		wt.tasks.clear();
	}

	public synchronized void shutdown()
	{
		windows.clear();
		executor.shutdownNow();
	}
}
