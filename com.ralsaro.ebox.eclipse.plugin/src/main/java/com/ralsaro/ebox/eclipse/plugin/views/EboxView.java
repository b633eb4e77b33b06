/*
 * Shows a login form in an Eclipse view and, once a login succeeds, swaps it for a CourseView. The
 * Login button splits the selected protocol and address into host, port and context path in the
 * shared Store singleton, then doLogin posts the credentials from a SwingWorker background thread.
 * When that worker finishes, it restarts the autosave timer whether or not the login succeeded. On
 * a valid user it stores the user and its intervals, queues AutoSaveProject and
 * RecordPluginMetrics on the SWT thread, registers a launch listener that saves the workspace on
 * run launches, and starts a keep-alive loop before replacing the form. showLogin cancels the
 * timer, disposes the course view and rebuilds the form.
 */
package com.ralsaro.ebox.eclipse.plugin.views;

import com.ralsaro.ebox.eclipse.plugin.dataobject.Problem;
import com.ralsaro.ebox.eclipse.plugin.dataobject.ResponseHeader;
import com.ralsaro.ebox.eclipse.plugin.dataobject.Session;
import com.ralsaro.ebox.eclipse.plugin.dataobject.Store;
import com.ralsaro.ebox.eclipse.plugin.dataobject.User;
import com.ralsaro.ebox.eclipse.plugin.thread.AutoSave;
import com.ralsaro.ebox.eclipse.plugin.thread.AutoSaveProject;
import com.ralsaro.ebox.eclipse.plugin.thread.RecordPluginMetrics;
import com.ralsaro.ebox.eclipse.plugin.util.AmphiUtil;
import com.ralsaro.ebox.eclipse.plugin.util.EBoxIRunnable;
import com.ralsaro.ebox.eclipse.plugin.util.HTTPUtil;
import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class EboxView extends ViewPart {

	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID = "com.ralsaro.ebox.eclipse.plugin.views.EboxView";
	/**
	 * Static so that a later login, even from another instance of this view, cancels the autosave
	 * timer started by an earlier one.
	 */
	private static Timer timer;
	/**
	 * Static for the same reason: a new login removes the listener registered by the previous one
	 * before adding its own.
	 */
	private static ILaunchListener launchListener;

	private Label usernameLabel;
	private Label passwordLabel;
	private Label tokenLabel;
	private Label urlLabel;
	private Text username;
	private Text password;
	private Text token;
	private Button login;
	private Text server;
	private Composite loginPanel;
	private Composite parent;
	private CourseView courseView;

	private Combo serverCombo;
	private Combo serverURLCombo;

	private ProgressMonitorDialog progressMonitorDialog;

	private EBoxIRunnable progress;

	/**
	 * Stores parent before building the form, because createLoginPanel and the post-login swap
	 * both add their controls to it.
	 */
	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;
		createLoginPanel();

	}

	/**
	 * Redirects System.out for the whole JVM to ebox_eclipse_plugin.log in the temp directory, so
	 * every println in this class goes there. FileOutputStream without append truncates the file
	 * on each construction.
	 */
	public EboxView() {
		try {
			// Printed before the redirect, so this one line still reaches the original console.
			System.out.println("tmp dir " + System.getProperty("java.io.tmpdir")); 
			System.setOut(new PrintStream(new FileOutputStream(System.getProperty("java.io.tmpdir") + "/ebox_eclipse_plugin.log")));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Builds two columns: labels go into labelPanel and fields into textPanel in the same order
	 * (server, username, token or password), so each label sits beside its field.
	 */
	public void createLoginPanel() {
		loginPanel = new Composite(parent, SWT.BORDER);
		loginPanel.setSize(700, 600);
		loginPanel.setLayout(new RowLayout(SWT.HORIZONTAL));
		Composite labelPanel = new Composite(loginPanel, SWT.NULL);
		RowLayout labelLayout = new RowLayout(SWT.VERTICAL);
		labelLayout.marginTop = 10;
		labelLayout.marginBottom = 30;
		labelLayout.marginLeft = 5;
		labelLayout.marginRight = 5;
		labelLayout.spacing = 15;
		labelPanel.setLayout(labelLayout);
		Composite textPanel = new Composite(loginPanel, SWT.NULL);
		RowLayout textLayout = new RowLayout(SWT.VERTICAL);
		textLayout.marginTop = 10;
		textLayout.marginBottom = 20;
		textLayout.marginLeft = 5;
		textLayout.marginRight = 5;
		textLayout.spacing = 15;
		labelPanel.setLayout(textLayout);
		textPanel.setLayout(new RowLayout(SWT.VERTICAL));
		Composite serverComposite = new Composite(textPanel, SWT.NULL);
		serverComposite.setLayout(new RowLayout(SWT.HORIZONTAL));	
		Label serverLabel = new Label(labelPanel, SWT.NULL);
		serverLabel.setText("Server");
		serverCombo = new Combo(serverComposite, SWT.READ_ONLY);
		serverCombo.add("HTTP");
		serverCombo.add("HTTPS");
		//for linux
		if(System.getProperty("os.name").equals("Linux"))
		  serverCombo.setLayoutData(new RowData(70, 28));
		else
		  serverCombo.setLayoutData(new RowData(40, 40));	  
		// Index 0 is HTTP; the default.protocol setting read from ebox_config below can replace
		// this choice.
		serverCombo.select(0);
		serverURLCombo = new Combo(serverComposite, SWT.READ_ONLY);
		serverURLCombo.add("learning.example");
		//for linux
		if(System.getProperty("os.name").equals("Linux"))
		  serverURLCombo.setLayoutData(new RowData(150, 28));
		else
		  serverURLCombo.setLayoutData(new RowData(130, 28));	
		serverURLCombo.select(0);

		usernameLabel = new Label(labelPanel, SWT.NULL);
		usernameLabel.setText("Username");
		username = new Text(textPanel, SWT.BORDER);
		username.setLayoutData(new RowData(213, 20));
		// default.protocol is parsed as an index into the protocol combo, so 0 means HTTP and 1
		// means HTTPS. plugin.sso equal to "true" adds a token field and sets ssoEnabled; any
		// other value adds a masked password field. doLogin later reads whichever field exists.
		ResourceBundle rb = ResourceBundle.getBundle("ebox_config");
		if(rb != null) {
			serverCombo.select(Integer.parseInt(rb.getString("default.protocol")));
			if( rb.getString("plugin.sso").equals("true")) {
				tokenLabel = new Label(labelPanel, SWT.NULL);
				tokenLabel.setText("Token");
				token = new Text(textPanel,  SWT.BORDER);
				token.setLayoutData(new RowData(213, 20));
				Store.getInstance().ssoEnabled = true;
			} else {
				passwordLabel = new Label(labelPanel, SWT.NULL);
				passwordLabel.setText("Password");
				password = new Text(textPanel, SWT.BORDER|SWT.PASSWORD);
				password.setLayoutData(new RowData(213, 20));
				Store.getInstance().ssoEnabled = false;
			}
		}
		login = new Button(textPanel, SWT.NONE);
		login.setText("Login");
		login.setLayoutData(new RowData(225, 30));

		login.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Store store = Store.getInstance();
				String serverAddress = "";
				String host = null;
				Integer port = 80;
				
				// urlType receives the item text itself, "HTTP" or "HTTPS".
				int selectedServerIndex = serverCombo.getSelectionIndex();
				if ((selectedServerIndex != -1) && (serverCombo.getItem(selectedServerIndex) != "")) {
					Store.getInstance().urlType = serverCombo.getItem(selectedServerIndex);
				} else {
					//no protocol selected, default to HTTP
					Store.getInstance().urlType = "HTTP";
				}

				int selectedServerUrlComboIndex = serverURLCombo.getSelectionIndex();
				if ((selectedServerUrlComboIndex != -1) && (serverURLCombo.getItem(selectedServerUrlComboIndex) != "")) {
					serverAddress = serverURLCombo.getItem(selectedServerUrlComboIndex);
				}
				System.out.println("serverAddress " + serverAddress);
				// Example: "host:8080/app" gives host "host"; "8080/app" split on "/" gives port
				// 8080; the context path is "/app". With no colon, as in "learning.example", the
				// host is the whole address and the port stays at 80.
				if(serverAddress.indexOf(":") != -1) {
					host = serverAddress.substring(0, serverAddress.indexOf(":"));
					port = Integer.parseInt(serverAddress.split(":")[1].split("/")[0]);
				}
				else
					host = serverAddress;

				// Only the first path segment is kept, so "host:8080/a/b" gives context path "/a".
				if(serverAddress.indexOf("/") != -1)
					store.contextPath = "/"+ serverAddress.split("/")[1];
				else
					store.contextPath = "";
				store.serverName = host;
				store.serverPort = port;
				System.out.println("host:" + store.serverName);
				System.out.println("port:" + store.serverPort);
				System.out.println("contextPath:" + store.contextPath);
				doLogin();
			}
		});
	}

	/**
	 * Field text is read here on the SWT thread before the worker starts, because SWT widgets
	 * throw when touched from another thread.
	 */
	public void doLogin() {
		final String usernameStr = username.getText();

		if(Store.getInstance().ssoEnabled)
			Store.getInstance().authenticationStr = token.getText();
		else
			Store.getInstance().authenticationStr = password.getText();

		new SwingWorker<String, User>() {

			@Override
			protected String doInBackground() throws Exception {
				System.out.println("inside do in background !!!");
				String response = null;
				try {
					// Cleared before each attempt. Both login posts pass null as the third
					// argument, where the keep-alive post later passes the session id.
					HTTPUtil.AWSELB = null;
					Store.getInstance().sessionId = null;
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("username", usernameStr);
					params.put("contentFormat", "json");
					if(Store.getInstance().ssoEnabled) {
						params.put("token", Store.getInstance().authenticationStr);
						response = HTTPUtil.post("/secure/pluginSSOLogin", params, null);
					} else {
						params.put("password", Store.getInstance().authenticationStr);
						response = HTTPUtil.post("/user/login", params, null);
					}	
					// the response carries the session id, so it is not logged
					System.out.println("Login response received:" + (response != null));
				} catch (ConnectException e) {
					e.printStackTrace(System.out);
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					System.out.println("Error in Connection" + sw.toString());
					showAlert(sw.toString(), "error");
				} catch (Throwable e) {
					System.out.println("error in login");
					Gson gson = new Gson();
					ResponseHeader header = gson.fromJson(response,ResponseHeader.class);
					e.printStackTrace(System.out);
					showAlert(e.toString(), "error");
				}
				// The raw JSON, or null. Gson turns a null string into a null User, which done()
				// reports as invalid credentials.
				return response;
			}
			@Override
			protected void done(){
				System.out.println("Inside Done !!!");
				// the autosave timer of an earlier login attempt ends
				if(timer != null) timer.cancel();
				// Runs AutoSave immediately and then every 30 × 1000 = 30000 ms, for failed logins
				// as well as valid ones.
				timer = new Timer();
				timer.schedule(new AutoSave(), 0, 30 * 1000);
				try {
					String response = get();
					Gson gson = new Gson();
					final User user =gson.fromJson(response, User.class);
					if(user != null && user.valid) {
						// a logout clears these flags; a new login runs the loops again
						Store.getInstance().autoSaveStatus = true;
						Store.getInstance().livePluginStatus = true;
						// the loops of an earlier login end once this user replaces theirs
						Store.getInstance().user = user;

						// A value of zero from the server keeps the interval already held in
						// Store.
						if(user.notifyRemainingTimeInterval != 0)
							Store.getInstance().notifyRemainingTimeInterval = user.notifyRemainingTimeInterval;
						if(user.remainingTimeRefreshInterval != 0)
							Store.getInstance().remainingTimeRefreshInterval = user.remainingTimeRefreshInterval;
						if(user.pluginAutosaveInterval != 0)
							Store.getInstance().autoSaveInterval = user.pluginAutosaveInterval;
						if(user.remainingTimeAlertMsg != null)
							Store.getInstance().remainingTimeAlertMsg = user.remainingTimeAlertMsg;
						
						System.out.println("Auto Save Thread Started");
						AutoSaveProject autoSaveProjectIns = new AutoSaveProject();
						Display.getDefault().asyncExec(autoSaveProjectIns);
						
						RecordPluginMetrics recordPluginMetricsIns = new RecordPluginMetrics();
						Display.getDefault().asyncExec(recordPluginMetricsIns);
						// Launches are watched through the Eclipse debug launch manager.
						ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
						// only this login's listener uploads on a run
						if(launchListener != null) launchManager.removeLaunchListener(launchListener);
						launchManager.addLaunchListener(launchListener = new ILaunchListener() {
							public void launchRemoved(ILaunch launch) {

							}

							public void launchChanged(ILaunch launch) {

							}

							public void launchAdded(ILaunch launch) {

								System.out.println("launch added");
								System.out.println(launch.getLaunchMode());
								Problem problem = Store.getInstance().selectedProblem;
								Session session = Store.getInstance().selectedSession;
								String lang = Store.getInstance().selectedLang;
								String projectLocation = Store.getInstance().currentProjectLocation;
								// Saves the workspace only for "run" launches, not debug ones, and
								// only when a problem, session, language and project location are
								// all selected.
								if (launch.getLaunchMode().toString().equals("run")
										&& problem!= null && session != null && lang != null && projectLocation != null) {
									AmphiUtil.saveWorkspace(problem,Store.getInstance().selectedSession, Store.getInstance().selectedLang, projectLocation, "4");
									// capture run automatically
								}
							}
						});

					}
					System.out.println("After Auto save");
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							// The error text depends on the sign-in mode: token for SSO, password
							// otherwise.
							if (user == null || !user.valid ) {
								Display.getDefault().asyncExec(new Runnable() {
									public void run() {
										if(Store.getInstance().ssoEnabled)
											MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", "Invalid username or token");
										else
											MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", "Invalid username or password");
									}
								});
								return;
							}
							// The session id from the login reply is what the keep-alive post
							// sends.
							Store.getInstance().sessionId = user.sessionId;
							new SwingWorker<Boolean, Void>(){


								@Override
								protected Boolean doInBackground() throws Exception {
									HashMap<String, String> map = new HashMap<String, String>();
									Boolean status = Store.getInstance().livePluginStatus;
									Gson gson = new Gson();
									System.out.println("Live Plugin Status "+status);
									while(status){
										if(Store.getInstance().urlType == null || Store.getInstance().user != user) {
											break;
										}
										String response = HTTPUtil.post("/projectComponent/livePlugin/", map,Store.getInstance().sessionId);
										Thread.sleep(5 * 60 * 1000);
										System.out.println("live plugin "+response);
										try{
											ResponseHeader responseHeader = gson.fromJson(response,ResponseHeader.class);
											Store.getInstance().sessionLiveStatus = responseHeader.getResult();
											if("success".equals(Store.getInstance().sessionLiveStatus))
												status = true;
											else{
												System.out.println("inside Session Timed Out");
												status= false;
												break;
											}
										}catch(Exception e){
											status = false;
											break;
										}
									}
									return status;
								}
								@Override
								protected void done(){
									try {
										get();
									} catch (InterruptedException e) {
										e.printStackTrace();
									} catch (ExecutionException e) {
										e.printStackTrace();
									}
								}
							}.execute();

							// The form is disposed first, and then every remaining child, so
							// CourseView becomes the only control in parent before layout runs.
							loginPanel.dispose();
							Control[] controls = parent.getChildren();
							int len = controls.length;
							System.out.println("Controls length:" + len );
							for(int i = 0; i < len; i++) {
								System.out.println("control:" + controls[i]);
								controls[i].dispose();
							}
							System.out.println("after dispose:" + parent.getChildren());
							courseView = new CourseView(parent, EboxView.this);
							parent.layout();
						}
					});
				} catch (InterruptedException e) {
				e.printStackTrace();
				}	catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	/**
	 * Posts through asyncExec, so callers on any thread can use it. The dialog opens on the SWT
	 * thread.
	 */
	public void showCommonError(){
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", "Oops! Unable to process the request");
			}
		});
	}

	@Override
	public void setFocus() {

	}

	/**
	 * Any type other than "error" or "warning" shows nothing.
	 */
	private void showAlert(final String message, String type) {
		if("error".equals(type)) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", message);
				}
			});
		} else if("warning".equals(type)) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning", message);
				}
			});
		}
	}

	/**
	 * Relies on timer having been created by a finished login attempt. After the timer is
	 * cancelled, purge drops its cancelled tasks. A fresh form is built in parent and laid out.
	 */
	public void showLogin() {
		timer.cancel();
		timer.purge();
		if(courseView != null)
			courseView.dispose();
		createLoginPanel();
		parent.layout();
	}

}
