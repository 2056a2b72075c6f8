package com.dorvotix.downloader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// Execute callable tasks on a background thread using ExecutorService
// This manager class serves as the entry point for all your background activities while using ExecutorService
// This will hold a single threadpool on which you delegate your tasks of type ‘Callable’ for its execution
public class AlbionThreadPoolManager 
{
	private final BlockingQueue<Runnable> 														mTaskQueue = new LinkedBlockingQueue<Runnable>();
	private final List<Future> 																	mRunningTaskList;
	private final ExecutorService 																mExecutorService;
	private WeakReference<Handler> 																uiThreadCallbackWeakReference;
	
	// Initial data
	private static final int 																	DEFAULT_THREAD_POOL_SIZE = 4;
	public static int																			NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
	private static final int 																	KEEP_ALIVE_TIME = 10;
	private static final TimeUnit 																KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
	
	
	public AlbionThreadPoolManager() 
	{
		mRunningTaskList = new ArrayList<Future>(); 
		// Core and maximum size are equal and the queue is unbounded, so the pool stays at cores×3
		// threads and extra tasks wait in the queue. Without allowCoreThreadTimeOut the keep-alive
		// time has no effect.
		mExecutorService = new ThreadPoolExecutor( 
								NUMBER_OF_CORES * 3, 
								NUMBER_OF_CORES * 3,
								KEEP_ALIVE_TIME, 
								KEEP_ALIVE_TIME_UNIT, 
								mTaskQueue, 
								new BackgroundThreadFactory()); 
		
		Log.v("AlbionThreadPoolManager", "Available cores: "+NUMBER_OF_CORES);
	}

	public Future addCallable(Callable callable) 
	{
		Future future = mExecutorService.submit(callable);
		// Futures stay in this list until cancelAllTasks clears it.
		mRunningTaskList.add(future); 
		return future;
	}

	public void cancelAllTasks() 
	{
		synchronized(this)
		{
			// The queue is cleared first so that waiting tasks never start. Running ones are then
			// interrupted through cancel(true).
			mTaskQueue.clear(); 
			
			for(Future future : mRunningTaskList) 
			{
				if (!future.isDone()) 
				{
					future.cancel(true); 
				}
			}
			
			mRunningTaskList.clear();
		}
		
		sendMessage(createMessage("All tasks in the thread pool are cancelled")); 
		
		// After shutdown the executor rejects new submissions, so this manager cannot be reused.
		// Waits at most one second for running tasks.
		mExecutorService.shutdown();
		try 
		{
			if (!mExecutorService.awaitTermination(1000, TimeUnit.MILLISECONDS))
				throw new Exception("mExecutorService run into timeout");
		}
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public void setFeedbackMessageHandler(Handler uiThreadCallbackHandler) 
	{
		// Held weakly so the manager does not keep the handler and its owner alive.
		this.uiThreadCallbackWeakReference = new WeakReference<Handler>(uiThreadCallbackHandler);
	}

	public void sendMessage(Message message) 
	{
		if (uiThreadCallbackWeakReference != null) 
		{
			if (uiThreadCallbackWeakReference.get() != null) 
			{
				uiThreadCallbackWeakReference.get().sendMessage(message);
			}
		}
	}
	
	public static Message createMessage(String messageBody) 
	{
		Bundle bundle = new Bundle();
		bundle.putString("MESSAGE_BODY", messageBody); 
		Message message = new Message(); 
		message.setData(bundle);
		return message;
	}

	
	private static class BackgroundThreadFactory implements ThreadFactory
	{
		 @Override
		public Thread newThread(Runnable runnable) 
		{
			/*
			 * You can set Priority for each of your threads from here. Thread priorities in Java are represented
			 * by the integers ranging from 1 to 10 (1 being the lowest and 10 the highest priority). 
			 * In general, higher priority threads execute before any lower priority threads. 
			 * However, thread priorities cannot guarantee the order in which threads execute and very much platform dependentant.
			 */
			Thread backgroundThread = new Thread(runnable);
				   // Every pool thread gets this same name.
				   backgroundThread.setName("ADownloadThread1");
				   backgroundThread.setPriority(Thread.MAX_PRIORITY);
				   // Tasks submitted through submit() keep their exceptions in the Future, so this
				   // handler only sees errors raised outside a task.
				   backgroundThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() 
																{  
																	@Override
																	public void uncaughtException(Thread t, Throwable e) 
																	{  
																		Log.e("AlbionThreadPoolManager", t.getName() + " encountered an error: " + e.getMessage()); 
																	}  
																});
			return backgroundThread; 
		}
	}
}
