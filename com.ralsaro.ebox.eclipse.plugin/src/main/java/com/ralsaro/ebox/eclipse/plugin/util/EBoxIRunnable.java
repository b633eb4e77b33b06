/*
 * Fills a JFace progress monitor one unit every 30 ms until stop is called with 0 from another
 * thread or the user cancels. workload is volatile so the loop sees that change.
 */
package com.ralsaro.ebox.eclipse.plugin.util;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class EBoxIRunnable implements IRunnableWithProgress {
	private volatile Integer workload;
	private String title;
	public EBoxIRunnable( Integer workload, String title) {
		this.workload = workload;
		this.title = title;

	}
	public void run(final IProgressMonitor monitor) throws InvocationTargetException,
	InterruptedException {
		monitor.beginTask(title, workload);
		// The body runs at least once, and any nonzero value passed to stop keeps the loop going.
		do{
			Thread.sleep(30);
			monitor.worked(1);
		}while(workload!=0 && !monitor.isCanceled());
		monitor.done();    
	}

	public void stop(Integer workload){
		this.workload = workload;
	}
}
