/*
 * A TimerTask that, each time it fires, posts work to the default SWT display thread to save every
 * open workbench editor without prompting.
 */
package com.ralsaro.ebox.eclipse.plugin.thread;

import java.util.TimerTask;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class AutoSave extends TimerTask {

	public void run() {
		System.out.println("Inside client level autosave");

		Display.getDefault().asyncExec(new Runnable() {

			public void run() {
				PlatformUI.getWorkbench().saveAllEditors(false);

			}
		});

	}
}
