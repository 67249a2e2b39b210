/*
 * A thread pool whose workers, before running each task, block on the resumed condition for as
 * long as the public paused flag is true. No method here changes paused or signals resumed.
 * Callers set the flag and call resumed.signalAll() while holding pauseLock so that waiting
 * workers wake up.
 */
package com.alvavex.svenbenny.mibkit.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class PausableThreadPoolExecutor extends ThreadPoolExecutor
{
	 public boolean paused;
	 public ReentrantLock pauseLock = new ReentrantLock();
	 public Condition resumed      = pauseLock.newCondition();

	  public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
		   long keepAliveTime, TimeUnit unit,
		   BlockingQueue<Runnable> workQueue)
	  {
		  super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	  }

	  @Override
	  public void beforeExecute(Thread t, Runnable r)
	  {
		  super.beforeExecute(t, r);
		  pauseLock.lock();
		  try
		  {
			  // wait while the executor is paused
			  while (paused) {
				  resumed.await();
			  }
		  }
		  catch (InterruptedException ie) {
			  // The interrupt flag is restored on the worker, and the task then runs without
			  // waiting any longer.
			  t.interrupt();
		  }
		  finally
		  {
			  pauseLock.unlock();
		  }
	  }
}
