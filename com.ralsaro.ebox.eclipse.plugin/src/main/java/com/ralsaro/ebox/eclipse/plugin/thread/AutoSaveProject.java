package com.ralsaro.ebox.eclipse.plugin.thread;

import com.ralsaro.ebox.eclipse.plugin.dataobject.Problem;
import com.ralsaro.ebox.eclipse.plugin.dataobject.Store;
import com.ralsaro.ebox.eclipse.plugin.dataobject.User;
import com.ralsaro.ebox.eclipse.plugin.util.AmphiUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import javax.swing.SwingWorker;

/**
 * Server-level autosave loop. It runs on a SwingWorker thread, so run returns at once.
 */
public class AutoSaveProject implements Runnable {

	@Override
	public void run() {

		SwingWorker<Void, Void> task = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				startAutoSave();
				return null;
			}
		};
		
		task.execute();
		
	}
	
	public void startAutoSave() {
		try {
			System.out.println("Inside server level Auto save");
			System.out.println("Autosavestatus"+ Store.getInstance().autoSaveStatus);
			User user = Store.getInstance().user;
			// The flag and the login are checked only at the start of each pass, so clearing the
			// flag or a later login takes effect after the current sleep.
			while (Store.getInstance().autoSaveStatus && Store.getInstance().user == user) {
				HashMap<String, String> problemProjectMap = Store
						.getInstance().problemProjectMap;
				System.out.println("problemProjectMap "
						+ problemProjectMap);
				if (problemProjectMap != null) {

					long passStart = new Date().getTime();
					for (String problemId : problemProjectMap.keySet()) {
						Problem probIns = null;
						// Scans the whole list without breaking, so the last problem with a
						// matching id wins. A null problemList throws and ends the loop through
						// the outer catch.
						for (Problem problem : Store.getInstance().problemList) {
							System.out
									.println("Problem id auto save1 -> "
											+ problem.getId());
							System.out
									.println("Problem id auto save2 -> "
											+ problemId);
							if (Objects.equals(problem.getId(), problemId)) {
								probIns = problem;
							}
						}

						String projectLocation = problemProjectMap
								.get(problemId);
						// Uploads only when a session, a language and a matching problem are all
						// set.
						if (Store.getInstance().selectedSession != null
								&& Store.getInstance().selectedLang != null
								&& probIns != null) {
							// Upload only when something changed since the previous pass
							ArrayList<File> modifiedFileList = AmphiUtil
									.checkModifiedFiles(
											Store.getInstance().lastAutosaveTime,
											projectLocation);
							if (modifiedFileList.size() > 0) {
								System.out.println("File Modified");
								AmphiUtil
										.saveWorkspace(
												probIns,
												Store.getInstance().selectedSession,
												Store.getInstance().selectedLang,
												projectLocation, "1");
								
							}

						}

					}

					// The next pass compares file times against the start of this one, so a change
					// saved while it uploads is found then. It is left unchanged when the map is null.
					Store.getInstance().lastAutosaveTime = passStart;
				}
				try {
					// An interrupt only prints, and the loop carries on.
					Thread.currentThread().sleep(Store.getInstance().autoSaveInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
