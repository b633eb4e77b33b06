/*
 * Records, for each project file, a history of size and modification-time snapshots while metric
 * recording stays on. The run method starts storeProjectMetric on a SwingWorker background thread.
 * On each pass, that loop walks the problemProjectMap in Store, gets or creates a map for each
 * project inside Store.pluginMetricDataMap, and hands it to storeProjectFileMetric. That method
 * lists the project's files, keeps those with allowed extensions, and passes each file's list to
 * processFileForMetric. The data is nested as project location, then absolute file path, then a
 * list of ProjectFileMetric.
 */
package com.ralsaro.ebox.eclipse.plugin.thread;

import com.ralsaro.ebox.eclipse.plugin.dataobject.ProjectFileMetric;
import com.ralsaro.ebox.eclipse.plugin.dataobject.Store;
import com.ralsaro.ebox.eclipse.plugin.dataobject.User;
import com.ralsaro.ebox.eclipse.plugin.util.AmphiUtil;
import com.ralsaro.ebox.eclipse.plugin.util.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingWorker;

import org.apache.commons.io.FilenameUtils;

public class RecordPluginMetrics implements Runnable {

	@Override
	public void run() {
		SwingWorker<Void, Void> task = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				storeProjectMetric();
				return null;
			}
		};
		
		task.execute();
	
	}

	public void storeProjectMetric() {
		
		System.out.println("Inside Start Recording Plugin Metrics");
		
		// Replaces any map from an earlier run, so the history starts empty each time recording
		// starts.
		Store.getInstance().pluginMetricDataMap = new ConcurrentHashMap();
		User user = Store.getInstance().user;
		
		// ends once a later login, or a logout, has replaced the user of the login that started it
		while(Store.getInstance().startPluginMetric && Store.getInstance().user == user){
		// Any Throwable is printed and the loop continues. If it is thrown before the sleep, the
		// sleep is skipped and the next pass starts at once.
		try{
			HashMap<String, String> problemProjectMap = Store.getInstance().problemProjectMap;
		
			if (problemProjectMap != null) {

				ConcurrentHashMap pluginMetricDataMap = Store.getInstance().pluginMetricDataMap;
				ConcurrentHashMap projectFileMetricMap = null;
				
				for (String problemId : problemProjectMap.keySet()) {
					
					String projectLocation = problemProjectMap.get(problemId);
					// The first pass for a location creates its file map, and later passes reuse
					// it so history accumulates across passes.
					if(pluginMetricDataMap.get(projectLocation)==null){
						projectFileMetricMap = new ConcurrentHashMap();
						pluginMetricDataMap.put(projectLocation, projectFileMetricMap);
					}else{
						projectFileMetricMap = (ConcurrentHashMap) pluginMetricDataMap.get(projectLocation);
					}
					
					
					storeProjectFileMetric(projectLocation,projectFileMetricMap);
				}
			}
					
				// Sleeps even when problemProjectMap is null, so the loop keeps polling until
				// projects appear.
				Thread.currentThread().sleep(Store.getInstance().projectMetricInterval);
			}catch(Throwable ex){
				ex.printStackTrace();
			}
		}
	}
	
	public void storeProjectFileMetric(String projectLocation,ConcurrentHashMap projectFileMetricMap){
		
		// Each file's extension gets a leading dot before lookup, so Main.java yields java and is
		// checked as .java. List entries keep any spaces left around the commas by the split.
		List<String> allowedExtensionList = Arrays.asList(Config.ALLOWED_PROJECT_FILE_METRIC_EXTENSION.split(","));
		ArrayList<File> fileList = new ArrayList<File>();
		File projectFolder= new File(projectLocation);
		AmphiUtil.getAllFileAndDirList(projectFolder, fileList);
		ArrayList<ProjectFileMetric> projectFileMetricList = null;
		for (File file : fileList) {
			// The isDirectory check shows that fileList can hold directories as well as files;
			// hidden files are skipped too.
			if(!file.isDirectory() && !file.isHidden()){
				String extension = FilenameUtils.getExtension(file.getAbsolutePath());
				 if (allowedExtensionList.contains("."+extension)) {
					 // A file not seen before gets a new list. The put below matters only in that
					 // case, because an existing list is changed in place.
					 if(projectFileMetricMap.get(file.getAbsolutePath())==null){
						 
						 projectFileMetricList = new ArrayList<ProjectFileMetric>();
						 processFileForMetric(file,projectFileMetricList);
						 
						} else{
							projectFileMetricList = (ArrayList<ProjectFileMetric>) projectFileMetricMap.get(file.getAbsolutePath());
							
							 processFileForMetric(file,projectFileMetricList);
						}
					
					projectFileMetricMap.put(file.getAbsolutePath(), projectFileMetricList);
				}
				
			}
		}
		
	}
	
	// Appends a metric entry only when the file changed after the last recorded entry
	public void processFileForMetric(File projectFile,ArrayList<ProjectFileMetric> projectFileMetricList){
		// Compares against the last entry only. A file saved at 1000 ms and then at 2000 ms yields
		// two entries, while an unchanged file adds none.
		int size = projectFileMetricList.size();
		ProjectFileMetric projectFileMetricIns =null;
		if(size>0){
			ProjectFileMetric lastProjectFileMetricIns = projectFileMetricList.get(size-1);
			if(projectFile.lastModified()>lastProjectFileMetricIns.getLastModified()){
				 // The entry stores the path, the length, the time of recording and the file's
				 // lastModified value.
				 projectFileMetricIns = new ProjectFileMetric(projectFile.getAbsolutePath(), projectFile.length(), new Date().getTime(),projectFile.lastModified());
				 projectFileMetricList.add(projectFileMetricIns);
			}
		}else{
			// An empty list always takes its first snapshot, whatever the file's timestamp.
			projectFileMetricIns = new ProjectFileMetric(projectFile.getAbsolutePath(), projectFile.length(), new Date().getTime(),projectFile.lastModified());
			projectFileMetricList.add(projectFileMetricIns);
		}
	}

}
