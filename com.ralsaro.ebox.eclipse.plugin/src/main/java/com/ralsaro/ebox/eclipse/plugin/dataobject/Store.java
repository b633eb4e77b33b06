/*
 * Acts as a process-wide singleton holding the plugin's shared mutable state: server location,
 * loaded lists, current selections, the logged-in user, and timing settings for autosave,
 * remaining-time alerts and metric recording. Other classes read and write its public fields
 * directly. Background loops such as AutoSaveProject and RecordPluginMetrics fetch the instance on
 * every pass and stop once their flag is cleared or the user differs from the one they started
 * with.
 */
package com.ralsaro.ebox.eclipse.plugin.dataobject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class Store {
	private static Store instance;
	
	public String contextPath = "";
	public String serverName;
	public Integer serverPort;

	

	public List<Course> courseList;
	public List<Session> sessionList;
	public List<Problem> problemList;
	public List<String> languageList;
	public List<Submission> submissionList;
	public List<ProblemProject> problemProjectList;
	

	public List<CACheck> caCheckList;
	public Boolean showSubmitButton;
	public Boolean showFinishButton;
	public String sessionLiveStatus;
	public String problemProjectWindowStatus;

	
	public User user;
	public String pluginVersion = " V-1.16";

	public String sessionId;
	public Problem selectedProblem = null;
	public Session selectedSession = null;
	public AmphiSessionAttempt currentAttempt = null;
	public Course selectedCourse = null;
	public String selectedLang = null;
	public HashMap<String, String> problemProjectMap;
	public long lastAutosaveTime = 0L;
	public boolean autoSaveStatus = true;
	public String currentProjectLocation = null;
	public String urlType = null;
	public boolean remainingTimeFlag = true;
	public String currentRemainingTime = null;
	public boolean livePluginStatus = true;
	/**
	 * 2 * 60 * 1000 = 120000 ms, which is two minutes between autosave passes.
	 */
	public long autoSaveInterval = 2 * 60 * 1000L;
	public long notifyRemainingTimeInterval = 10L;
	public long remainingTimeRefreshInterval = 2 * 60 * 1000L;
	public String remainingTimeAlertMsg = "10 minutes only remaining,Please save all your projects";
	public HashMap<String, String> templateCodeStatusMap = null;
	
	public boolean startPluginMetric = true;
	public boolean projectMetricThreadStatus=false;
	/**
	 * 10 * 1000 = 10000 ms of sleep between metric passes.
	 */
	public int projectMetricInterval=10*1000;
	public static ArrayList<HashMap<String,String>> projectMetricStringList=null;
	public ConcurrentHashMap pluginMetricDataMap = null;
	
	public Boolean ssoEnabled=false;
	public  String authenticationStr;

	private Store() {
	}

	/**
	 * Creates the instance lazily under the class lock. Only on that creation does it allocate
	 * templateCodeStatusMap and the static projectMetricStringList, so a rebuild after
	 * resetInstance replaces that static list as well.
	 */
	public static synchronized Store getInstance() {

		if (instance == null) {
			instance = new Store();

			instance.templateCodeStatusMap = new HashMap<String, String>();
			projectMetricStringList = new ArrayList<HashMap<String,String>>();
		}
		return instance;
	}

	/**
	 * Drops the singleton so the next getInstance builds a fresh one with default values. Loops
	 * that call getInstance on every pass then see a null user and stop.
	 */
	public static void resetInstance() {
		if (instance != null) {
			instance = null;
		}
	}
}
