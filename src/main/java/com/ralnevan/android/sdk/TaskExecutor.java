/*
 * Submits tasks to the service's executor and keeps their futures, so a self-renewing check can
 * see what is still pending. That check shuts the service down when nothing else is pending and
 * neither notifications nor location are enabled.
 */
package com.ralnevan.android.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

class TaskExecutor implements MainService.TaskRunner
{
	final MainService service;
	private List<Future<?>> pendingTasks;
	
	TaskExecutor(MainService service)
	{
		this.service = service;	
		this.pendingTasks = new ArrayList<Future<?>>();
	}
	
	private void pruneFinished()
	{
		List<Future<?>> toRemove = new ArrayList<Future<?>>();

		for (Future<?> task : pendingTasks)
		{
			if (task.isDone() || task.isCancelled()) toRemove.add(task);
		}

		pendingTasks.removeAll(toRemove);
	}
	
	@Override
	public Future<?> submit(Runnable task)
	{
		// Stays null when the executor is shut down, when the task is null or when the executor
		// rejects it.
		Future<?> future = null;

		synchronized (this)
		{
			if (!service.executor.isShutdown())
			{
				if (task != null)
				{
					try
					{
						future = service.executor.submit(task);
						pendingTasks.add(future);
					}
					catch(RejectedExecutionException rex)
					{
						/* ignore */
					}  
				}
			}
		}

		return future;
	}
	
	@Override
	public void start()
	{
	   	Runnable shutdownTask = new Runnable()
    	{
			@Override
			public void run()
			{
				synchronized(service.taskRunner)
				{
					pruneFinished();	
			    	// The check counts as pending while it runs, so a size of 1 means no other
			    	// task is left. With other tasks left, it resubmits itself; when it is alone
			    	// and a feature is enabled, no further check is scheduled.
			    	if (pendingTasks.size() == 1)
			    	{
			    		if (!service.settings.isNotificationOrLocationEnabled())
			    		{
			    			service.shutdownService();
			    	    	service.stopSelf();	
			    		}
			    	}
			    	else start();
				}
			}
    	};
    	
    	submit(shutdownTask);
	}
}
