/*
 * Drives an assessment workflow inside an Eclipse view: the user picks a course, session, problem
 * and language in cascading combos, and each choice clears what depends on it and fetches the next
 * list from the server. Server calls go through HTTPUtil with Store.sessionId, mostly inside
 * SwingWorker.doInBackground. Widget updates are posted back to the SWT display with asyncExec or
 * syncExec, because SwingWorker.done() runs on Swing's event thread rather than SWT's. The Store
 * singleton is the shared state: combo indexes are used directly on its course, session, problem,
 * language and check lists, and it also carries the current selection, attempt and
 * problem-to-project map. Action buttons reuse those indexes to download, save, validate, submit
 * or finish, and most of them first ask the server whether the attempt has ended.
 */
package com.ralsaro.ebox.eclipse.plugin.views;

import com.ralsaro.ebox.eclipse.plugin.dataobject.AmphiSessionAttempt;
import com.ralsaro.ebox.eclipse.plugin.dataobject.CACheck;
import com.ralsaro.ebox.eclipse.plugin.dataobject.Course;
import com.ralsaro.ebox.eclipse.plugin.dataobject.Problem;
import com.ralsaro.ebox.eclipse.plugin.dataobject.ProblemListResponse;
import com.ralsaro.ebox.eclipse.plugin.dataobject.ProblemProjectListResponse;
import com.ralsaro.ebox.eclipse.plugin.dataobject.ProjectWorkspace;
import com.ralsaro.ebox.eclipse.plugin.dataobject.ResponseHeader;
import com.ralsaro.ebox.eclipse.plugin.dataobject.SecretCodeResponse;
import com.ralsaro.ebox.eclipse.plugin.dataobject.Session;
import com.ralsaro.ebox.eclipse.plugin.dataobject.Store;
import com.ralsaro.ebox.eclipse.plugin.dataobject.Submission;
import com.ralsaro.ebox.eclipse.plugin.dataobject.SubmissionResponse;
import com.ralsaro.ebox.eclipse.plugin.util.AmphiUtil;
import com.ralsaro.ebox.eclipse.plugin.util.HTTPUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.ClientProtocolException;
import org.eclipse.core.internal.resources.ResourceException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Store must already hold a logged-in user and server session id before construction. The
 * constructor reads Store.user.name, and its last steps start loadCourse, which sends
 * Store.sessionId with the course request.
 */
public class CourseView extends Composite {

	Label courseLabel;
	Label sessionLabel;
	Label problemLabel;
	Label languageLabel;
	Label version;
	Label userNameLabel;
	Label userNameValue;
	/**
	 * Shows the formatted remaining time. Both the notifyRemainingTime polling loop and
	 * getRemainingTime write it, each through the SWT display thread.
	 */
	Label showRemainingTimeVal;
	
	/**
	 * The four selection combos list names in the same order as Store.courseList, sessionList,
	 * problemList and languageList. Each selection index is therefore used directly as a position
	 * in the matching Store list.
	 */
	Combo courseCombo;
	Combo problemCombo;
	Combo languageCombo;
	Combo sessionCombo;
	/**
	 * Entries mirror Store.caCheckList in order; evaluateProjectStandards maps the selected index
	 * straight onto that list.
	 */
	Combo codingStandardCombo;
	
	Button saveButton;
	Button submitProject;
	Button refreshMySubmission;
	Button logoutButton;
	Button validateButton;
	Button viewProblem;
	Button downloadProject;
	Button downloadCodeTemplateButton;
	Button finishSessionButton;
	Button getRemainingTimeButton;
	Button previewProjectButton;
	Button guideLinesButton;
	
	/**
	 * The owning view; here it is used only to switch back to the login screen after logout.
	 */
	EboxView eboxView;
	MySubmissionTable mySubmissionTable;
	/**
	 * Kept so button handlers can hand its shell to the FileDialog-based downloads.
	 */
	final Composite parent;

	/**
	 * Builds the widgets top to bottom, wires every listener, then starts loadCourse so the course
	 * combo fills once the request returns. The listeners rely on the combos being filled in
	 * cascade: course, then session, then problem, then language.
	 */
	public CourseView(Composite parent, EboxView eboxView){
		super(parent, SWT.NONE);
		this.eboxView = eboxView;
		this.parent = parent;
		getChildren();
		
		GridLayout layout = new GridLayout(2,false);
		setLayout(layout);
		
		Label spacerTop = new Label(this, SWT.NONE);
		spacerTop.setText("");
		spacerTop.setData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Composite compositeView = new Composite(this, SWT.NONE);
		compositeView.setLayout(new RowLayout());

		userNameLabel = new Label(compositeView, SWT.LEFT);
		userNameLabel.setText("Welcome ");
		
		userNameLabel.setLayoutData(new RowData(80, 20));
		
		userNameValue = new Label(compositeView, SWT.LEFT);
		userNameValue.setLayoutData(new RowData(250, 20));
		
		Label showRemainingTime = new Label(compositeView, SWT.LEFT);
		showRemainingTime.setLayoutData(new RowData(150, 20));
		showRemainingTime.setText("Remaining Time :");
		showRemainingTimeVal = new Label(compositeView, SWT.LEFT);
		showRemainingTimeVal.setLayoutData(new RowData(300, 20));
		showRemainingTimeVal.setForeground(new Color(null, new RGB(144, 0, 0)));
		
		version = new Label(compositeView, SWT.LEFT);
		version.setLayoutData(new RowData(350, 20));
		version.setText(Store.getInstance().pluginVersion);
		
		courseLabel = new Label(this, SWT.NONE);
		courseLabel.setText("Course/ Assessment");
		courseLabel.setData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		courseCombo = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER | SWT.H_SCROLL);
		courseCombo.setSize(100 , 30);
		
		courseCombo.setData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		sessionLabel = new Label(this, SWT.CENTER);
		sessionLabel.setText("Session");
		sessionLabel.setData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		sessionCombo = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER | SWT.H_SCROLL);
		sessionCombo.setData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		problemLabel = new Label(this, SWT.CENTER);
		problemLabel.setText("Problem");
		problemLabel.setData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		problemCombo = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER | SWT.H_SCROLL);
		problemCombo.setData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		languageLabel = new Label(this, SWT.CENTER);
		languageLabel.setText("Language");
		languageLabel.setData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		languageCombo = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER | SWT.H_SCROLL);
		languageCombo.setData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		final Label spacerMiddle = new Label(this, SWT.NONE);
		spacerMiddle.setText("");
		spacerMiddle.setData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		Composite buttonControls = new Composite(this, SWT.NONE);
		buttonControls.setLayout(new RowLayout());
		
		guideLinesButton = new Button(buttonControls, SWT.NONE);
		guideLinesButton.setText("Guidelines");
		// Guidelines, code template, validate, coding standard, submit, refresh, remaining time
		// and finish all start disabled. loadSessions, loadLanguages, updateLanguage, hasAttempt
		// and loadProblems enable them as the selection chain fills in.
		guideLinesButton.setEnabled(false);
		
		viewProblem = new Button(buttonControls, SWT.NONE);
		viewProblem.setText("View Problem");
		
		downloadCodeTemplateButton = new Button(buttonControls, SWT.NONE);
		downloadCodeTemplateButton.setText("Download Code Template");
		downloadCodeTemplateButton.setEnabled(false);
		
		saveButton = new Button(buttonControls, SWT.NONE);
		saveButton.setText("Save Project");
		
		validateButton = new Button(buttonControls, SWT.NONE);
		validateButton.setText("Validate");
		validateButton.setEnabled(false);
		
		codingStandardCombo = new Combo(buttonControls, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER | SWT.H_SCROLL);
		codingStandardCombo.setEnabled(false);
		
		previewProjectButton = new Button(buttonControls,SWT.NONE);
		previewProjectButton.setText("Preview Saved Project");
		
		final Label spacerBelowButtons = new Label(this, SWT.NONE);
		spacerBelowButtons.setText("");
		spacerBelowButtons.setData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		Composite buttonControls1 = new Composite(this, SWT.NONE);
		buttonControls1.setLayout(new RowLayout());
		
		submitProject = new Button(buttonControls1, SWT.NONE);
		submitProject.setText("Submit Project");
		submitProject.setEnabled(false);
		
		refreshMySubmission = new Button(buttonControls1, SWT.NONE);
		refreshMySubmission.setText("Refresh Submission");
		refreshMySubmission.setEnabled(false);
		
		downloadProject = new Button(buttonControls1, SWT.NONE);
		downloadProject.setText("Download Project");
				
		getRemainingTimeButton = new Button(buttonControls1,SWT.NONE);
		getRemainingTimeButton.setText("Get Remaining Time");
		getRemainingTimeButton.setEnabled(false);
		
		finishSessionButton = new Button(buttonControls1,SWT.NONE);
		finishSessionButton.setText("Finish");
		finishSessionButton.setEnabled(false);
		
		logoutButton = new Button(buttonControls1, SWT.NONE);
		logoutButton.setText("Logout");
		
		Label spacerBottom = new Label(this, SWT.NONE);
		spacerBottom.setText("");
		spacerBottom.setData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		List<Submission> submissions=new ArrayList<Submission>();
		// Starts with an empty list. updateMySubmission replaces the input, and
		// clearSubmissionStack empties it again when the session or problem changes.
		mySubmissionTable = new MySubmissionTable(this, submissions);
		
		guideLinesButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
				
				downloadGuideLines(CourseView.this.parent.getShell());
			}
		});

		previewProjectButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
				if(!validateProblemAndLang()){
					return;
				}
				// The Finish flow reaches the same previewProject call with this status set to an
				// empty string. This Store value is therefore what tells the two uses apart for
				// whatever reads it later.
				Store.getInstance().problemProjectWindowStatus = "Preview";
				int selectedLangIndex = languageCombo.getSelectionIndex();
				// The language name comes from the selected problem's own language list, indexed
				// by the language combo, because loadLanguages fills that combo from exactly this
				// list.
				String langName = Store.getInstance().problemList.get(problemCombo.getSelectionIndex()).getLangList().get(selectedLangIndex);
				previewProject(langName);
			}
		});
		
		saveButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
				saveProjectConfirm();
			}
		});
		validateButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
				validateProjectConfirm();
			}
		});
		
		downloadProject.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
				
				downloadProject(CourseView.this.parent.getShell());
			}
		});
		viewProblem.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
				viewProblemConfirm();
			}
		});
		submitProject.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
				// Submission first asks the server whether the problem may be submitted; only a
				// non-error answer leads on to submitProjectConfirm.
				hasAcceptedStatus();
			}
		});
		
		courseCombo.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
				loadSessions();
			}
		});
		sessionCombo.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
				// A new session invalidates everything below it. Problems, submissions and
				// languages are cleared before hasAttempt decides whether to load that session's
				// problems.
				clearProblems();
				clearSubmissionStack();
				clearLanguage();
				hasAttempt();
				
			}
		});
		
		problemCombo.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
				// A problem change resets the submission table and the languages. loadLanguages
				// then refills the languages and records the problem as Store.selectedProblem.
				clearSubmissionStack();
				clearLanguage();
				loadLanguages();
			}
		});
		
		languageCombo.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
				updateLanguage();
			}
		});
		refreshMySubmission.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
				updateMySubmission();
			}
		});
		logoutButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
				doLogout();
			}
		});
		
		downloadCodeTemplateButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
				// Chooses between importing an already-extracted template and a plain download. A
				// folder named after the problem id in the workspace root marks an earlier
				// extraction by checkAndImportTemplateCode.
				Integer selectedProblemIndex = problemCombo.getSelectionIndex();
				Problem selectedProblem = Store.getInstance().problemList.get(selectedProblemIndex);
				Integer selectedLanguageIndex = languageCombo.getSelectionIndex();
				String languageName = selectedProblem.getLangList().get(selectedLanguageIndex);
				
				String eclipseRootWorkspacePath=ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
				String templateZipFilePath = eclipseRootWorkspacePath+File.separator+selectedProblem.getId();
				File extractedFolder = new File(templateZipFilePath);
				
				if (extractedFolder.exists()) {
					// The first entry of the extracted folder is taken as the project folder name.
					// listFiles gives no defined order, so this relies on the archive holding one
					// top-level entry.
					String projectName=extractedFolder.listFiles()[0].getName();
					// templateCodeStatusMap is keyed by the problem id followed by the language
					// name; for example, id 12_34 and language Java give the key 12_34Java. A
					// missing key means the template has not been inspected yet, so
					// checkTemplateCodeIsEclipseProject downloads and classifies it.
					if(Store.getInstance().templateCodeStatusMap.get(selectedProblem.getId()+languageName)==null){
						checkTemplateCodeIsEclipseProject();
					}else{
						// An Eclipse template is imported only when no workspace project already
						// has that name. importEclipseProjectIntoWorkspace creates a project from
						// the description, which would collide with an existing one.
						if(Store.getInstance().templateCodeStatusMap.get(selectedProblem.getId()+languageName).equals("Eclipse")){
							if(!isProjectExistInWorkspace(projectName)){
								checkAndImportTemplateCode();
							}else{
								MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning",
										"Project already exist in the workspace, Kindly please rename it and try again");	
							}
						}else{
							// A template classified as non-Eclipse is simply saved wherever the
							// user chooses.
							downloadCodeTemplate(CourseView.this.parent.getShell());
						}
					}
				}else{
					downloadCodeTemplate(CourseView.this.parent.getShell());
				}
			}
		});
		
		finishSessionButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
				if(!validateProblemAndLang()){
					return;
				}
				// Before finishing, every project recorded in Store.problemProjectMap must pass
				// HTTPUtil.checkSrcFolder. The first failure shows a warning and stops the finish
				// flow; when no map exists, the check is skipped.
				HashMap<String,String> problemProjectMap= Store.getInstance().problemProjectMap;
				if(problemProjectMap!=null){
					
					Set<String> problemProjectSet=problemProjectMap.keySet();
					
					for (Iterator iterator = problemProjectSet.iterator(); iterator.hasNext();) {
						String problemId = (String) iterator.next();
						String projectLocation=problemProjectMap.get(problemId);
						File projectIns=new File(projectLocation);
						
						// confirm the source code available in all projects before finish the session
						if(!HTTPUtil.checkSrcFolder(projectIns)){
							MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning",
									"Any one of your project doesn't have a valid source code, please check and save the project again.\n\nPlease check your 'src' folder in all the projects, it may not have any java files in it.");   
							return;
						}
						
					}
				}
				
				// Store.selectedProblem is set by loadLanguages and by several confirm methods.
				// The part of its id before the first underscore is the component id, so 12_34
				// gives 12.
				final Problem problemIns=Store.getInstance().selectedProblem;
				String[] idParts= problemIns.getId().split("_");
				final String componentId=idParts[0];
				SwingWorker<ResponseHeader, Void> worker = new SwingWorker<ResponseHeader, Void>(){

					@Override
					protected ResponseHeader doInBackground() throws Exception {
						HashMap<String,String> map = new HashMap<String, String>();
						map.put("contentFormat","json");
						// The server decides whether the manual-save requirement for this
						// component is met. A result of success leads to the confirmation;
						// anything else shows the server's message.
						String response = HTTPUtil.get("/projectComponent/checkManualSaveForProjectSubmission/"+componentId,
								map,Store.getInstance().sessionId);
						
						Gson gson = new Gson();
						final ResponseHeader responseHeader = gson.fromJson(response, ResponseHeader.class);
						return responseHeader;
					}

					@Override
					protected void done() {
						try {
							final ResponseHeader responseHeader=get();
							if("success".equals(responseHeader.getResult())){
								
								// done() runs on the Swing event thread, not the SWT thread, so
								// the dialog is posted to the SWT display. syncExec makes done()
								// wait until the user has answered.
								Display.getDefault().syncExec(new Runnable() {
									
									@Override
									public void run() {
										boolean result =MessageDialog.openConfirm(Display.getDefault().getActiveShell(), "Confirm",
												"Kindly make sure all the projects are saved before completing the session.If you want to review your project, please click on 'Download Last Saved Project' button in the next window.\n\n" +
														"Do you want to complete the session now?");
											
												if(result){
											
													// Clearing the window status before previewProject
													// marks this as the finish path rather than a plain
													// preview.
													Store.getInstance().problemProjectWindowStatus = "";
													int selectedLangIndex = languageCombo.getSelectionIndex();
													String langName = Store.getInstance().problemList.get(problemCombo.getSelectionIndex()).getLangList().get(selectedLangIndex);
													previewProject(langName);
										
												}
											
									}
								});
										
							}else{
								
								Display.getDefault().syncExec(new Runnable() {
									
										@Override
										public void run() {
											MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning",
													responseHeader.getMessage());   
										}
								});
								
							}
						} catch (Exception e) {
							// Any failure here, including an unparseable response, is only
							// printed, so the user sees no dialog.
							e.printStackTrace();
						}
					}
					
				};
				worker.execute();
			}
		});
		
		getRemainingTimeButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
				getRemainingTime();
			}
		});
		
		codingStandardCombo.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
				evaluateProjectStandards();
			}
		});
		
		// Called after every listener has been attached, so a course chosen as soon as the combo
		// fills is handled.
		loadCourse();
		
		userNameValue.setText(Store.getInstance().user.name);
	}
	
	/**
	 * Asks for a target path on the SWT thread. A background worker then streams the selected
	 * course's guideline PDF from the server into that file, and a dialog reports the outcome.
	 */
	public void downloadGuideLines(Shell shell){
		
		FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);
		fileDialog.setText("Guidelines");
		fileDialog.setFilterExtensions(new String[] { "*.pdf" }); 
		fileDialog.setFilterNames(new String[] { "(*.pdf)" });
		fileDialog.setFileName("Ebox_ExamGuidelines");
		final String selected = fileDialog.open();
		// A cancelled dialog returns null, and nothing is downloaded.
		if(selected==null) return;
		
		System.out.println("file selected :"+selected);
		
		SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>(){

			@Override
			protected Boolean doInBackground() throws Exception {
				HashMap<String,String> map = new HashMap<String, String>();
				BufferedOutputStream outputStream = new BufferedOutputStream(
						new FileOutputStream(selected));
				
				 Course courseIns=Store.getInstance().selectedCourse;
				
				// The path uses Store.selectedCourse, which loadSessions sets. The guidelines
				// button is enabled only there, so a course is selected by the time this runs.
				boolean result = HTTPUtil.getWriteToStream(
						"/uploads/"+courseIns.getId()+"/ccaGuidelines/PluginGuideline.pdf", map,
						Store.getInstance().sessionId, outputStream);
				// Closing flushes the buffered bytes to the file. The boolean from
				// getWriteToStream, not whether the file exists, decides which dialog is shown.
				outputStream.close();
				return result;
			}

			@Override
			protected void done() {

				try {
					final boolean result = get();
					Display.getDefault().asyncExec(new Runnable() {

							@Override
							public void run() {
								if (result) {
									MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
											"Guidelines downloaded successfully");
								} else {
									MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error",
											"Unable to download Guidelines");
								}

							}
						});

				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}

			}

		};
		worker.execute();
	}
	
	/**
	 * Runs the selected coding-standard check for the selected problem and language and shows the
	 * server's HTML report. The post happens on the calling thread, which from the combo listener
	 * is the SWT thread, so the view waits until the report arrives.
	 */
	public Boolean evaluateProjectStandards(){
		int selectedProblemIndex = problemCombo.getSelectionIndex();
		int selectedLangIndex = languageCombo.getSelectionIndex();
		
		if(selectedProblemIndex==-1||selectedLangIndex==-1){
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
					"Please select both Problem and Language");
				}
			});
			return false;
		}
		// The check index is used directly on Store.caCheckList, which loadLanguages fills in the
		// same order as this combo.
		int selectedCaCheckIndex = codingStandardCombo.getSelectionIndex();
		System.out.println("selectedCaCheckIndex"+selectedCaCheckIndex);
		System.out.println("caCheckList size : "+Store.getInstance().caCheckList.size());
			
		CACheck caCheck = Store.getInstance().caCheckList.get(selectedCaCheckIndex);
			
		System.out.println("Id : "+caCheck.getId() + "Name : "+caCheck.getName());
		// The problem id packs the component and problem ids around an underscore: 12_34 gives
		// cmpId 12 and problemId 34.
		String cmpId = Store.getInstance().problemList.get(selectedProblemIndex).getId().split("_")[0];
		String problemId = Store.getInstance().problemList.get(selectedProblemIndex).getId().split("_")[1];
		// The language sent is Store.selectedLang, which updateLanguage sets when the language
		// combo changes; it is not read from the combo here.
		String langName = Store.getInstance().selectedLang;
		try{
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", cmpId);
		params.put("problemId", problemId);
		params.put("caCheckId", caCheck.getId());
		params.put("selectedLang", langName);	
		params.put("contentFormat", "json");
		
		String response;
			response = HTTPUtil.post("/projectComponent/runCACheckReport",params,
					Store.getInstance().sessionId);
			HTMLViewer htmlViewer = new HTMLViewer();
			htmlViewer.displayHtml(response,caCheck.getName() + " Coding Standard");
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns true even when the post failed, since I/O errors are only printed. A false
		// result means only that no problem or language was selected.
		return true;
	}
	
	/**
	 * Checks that both a problem and a language are selected.
	 */
	public Boolean validateProblemAndLang(){
		// A selection index of -1 means nothing is chosen. The message dialog is queued with
		// asyncExec, so this returns false at once and the caller aborts.
		int selectedProblemIndex = problemCombo.getSelectionIndex();
		int selectedLangIndex = languageCombo.getSelectionIndex();
		
		if(selectedProblemIndex==-1||selectedLangIndex==-1){
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
					"Please select both Problem and Language");
				}
			});
			return false;
		}
		return true;
	}
	
	/**
	 * Restores the saved workspace for the selected problem into the Eclipse workspace folder. Two
	 * chained workers run: the first asks whether saved code exists and under what name, and the
	 * second downloads the zip and extracts it into a folder of the same name. The user still has
	 * to import that folder.
	 */
	public void downloadProject(Shell shell){
		if(!validateProblemAndLang()){
			return;
		}
		int selectedIndex=problemCombo.getSelectionIndex();
		final Problem problem=Store.getInstance().problemList.get(selectedIndex);
		
		Integer selectedSessionIndex = sessionCombo.getSelectionIndex();
		// hasAttemptFinished makes a blocking server call on this thread; a finished attempt stops
		// the download here.
		if(hasAttemptFinished(selectedSessionIndex)){
			Display.getDefault().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
							"Session Time Ended");
				}
			});
			 return;
		}
		
		final String[] idParts=problem.getId().split("_");
		final String componentId=idParts[0];
		final String problemId=idParts[1];
		
		final IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		// The portable form uses forward slashes, which File accepts when the zip and folder paths
		// are built below.
		final String workspacePath = workspaceRoot.getLocation().toPortableString();
		
		System.out.println("path:"+workspacePath);
		
		SwingWorker<ProjectWorkspace,Void> projectCheckWorker = new SwingWorker<ProjectWorkspace, Void>(){

			@Override
			protected ProjectWorkspace doInBackground() throws Exception {
				HashMap<String,String> map = new HashMap<String, String>();
				map.put("probId",problemId);
				map.put("contentFormat","json");
				String response = HTTPUtil.get("/projectComponent/hasProjectWorkspace/"+componentId, 
						map,Store.getInstance().sessionId);
				
				Gson gson = new Gson();
				final ProjectWorkspace projectWorkspace = gson.fromJson(response, ProjectWorkspace.class);
				return projectWorkspace;
			}

			@Override
			protected void done() {
				try {
					final ProjectWorkspace projectWorkspace=get();
					// A non-success result ends with the generic error, while missing project code
					// ends with a specific one.
					if(!"success".equals(projectWorkspace.getResult())){
						showCommonError();
						return;
					}
					
					if(!projectWorkspace.getHasCode()){
						showAlert("Project code does not exits!", "error");
						return;
					}
					
					// The server's project name is preferred. When it is null, the problem's
					// display name is used for both the folder and the zip.
					String targetName = projectWorkspace.getProjectName()!=null ? projectWorkspace.getProjectName() : problem.getName();
					// Both the folder and the zip must resolve strictly inside the workspace. A
					// name such as ../other resolves outside the workspace root, so it is refused
					// with the generic error before anything is written.
					if(!isInsideFolder(workspacePath, targetName) || !isInsideFolder(workspacePath, targetName+".zip")){
						showCommonError();
						return;
					}
					
					File projFolder = null; 
					if(projectWorkspace.getProjectName()!=null)
						projFolder = new File(workspacePath+File.separator+projectWorkspace.getProjectName());
					else 
						projFolder = new File(workspacePath+File.separator+problem.getName());
					
					// An existing folder needs the user's confirmation. ProjectOverrideConfirm
					// runs on the SWT thread through syncExec, which blocks this Swing-thread
					// done() until the user answers; its result is read afterwards.
					if(projFolder.exists()){
						ProjectOverrideConfirm confirmOverride = new ProjectOverrideConfirm();
						Display.getDefault().syncExec(confirmOverride);
						if(!confirmOverride.getResult()){
							return;
						}
					}
					SwingWorker downloadWorker = new SwingWorker<Boolean,Void>(){

						@Override
						protected Boolean doInBackground() throws Exception {
							HashMap<String,String> map = new HashMap<String, String>();
							map.put("probId",problemId);
							map.put("contentFormat","json");
							String projectname=null;
							System.out.println("Project Workspace Name ; "+projectWorkspace.getProjectName());
							
							if(projectWorkspace.getProjectName() == null)
								projectname = problem.getName();
							else
								projectname = projectWorkspace.getProjectName();
							
							// The zip is written next to the target folder as the project name
							// plus .zip. FileOutputStream replaces any earlier file with that
							// name.
							BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(workspacePath+File.separator+projectname+".zip"));
							boolean result = HTTPUtil.getWriteToStream("/projectComponent/downloadProjectWorkspace/"+componentId,
									map,Store.getInstance().sessionId,outputStream);
							outputStream.flush();
							outputStream.close();
							return result;
						}

						@Override
						protected void done() {
							try {
								boolean result = get();
								if(result){
									String projectname=null;
									
									System.out.println("Project Workspace Name ; "+projectWorkspace.getProjectName());
									
									if(projectWorkspace.getProjectName() == null)
										projectname = problem.getName();
									else
										projectname = projectWorkspace.getProjectName();
								
									// Extraction targets a folder with the same name as the zip,
									// which is created first when absent.
									ZipFile zip = new ZipFile(workspacePath+File.separator+projectname+".zip");
									File projectFolder = new File(workspacePath+File.separator+projectname);
									if(!projectFolder.exists())
										projectFolder.mkdirs();
									zip.extractAll(projectFolder.getPath());
									// No import happens here; the message asks the user to import
									// the extracted folder by hand.
									Display.getDefault().asyncExec(new Runnable() {
										@Override
										public void run() {
											MessageDialog.openInformation(Display.getCurrent().getActiveShell(),
										          "Info", "Project downloaded successfully to your eclipse workspace , Please import the Project to your eclipse workspace(File->Import)");
										}
									});
								}
							} catch (ZipException e) {
								e.printStackTrace();
							} catch (InterruptedException e) {
								e.printStackTrace();
							} catch (ExecutionException e) {
								e.printStackTrace();
							}

						}
						
					};
					downloadWorker.execute();
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				
			}
			
		};
		projectCheckWorker.execute();
	}
	
	/**
	 * Resolves both paths canonically, which removes . and .. segments and follows symbolic links,
	 * then requires the target to be a proper descendant of the base. With base /ws, the name proj
	 * gives /ws/proj and true, ../x gives /x and false, and an empty name or . gives /ws itself
	 * and false. Any IOException during resolution yields false.
	 */
	private static boolean isInsideFolder(String basePath, String name){
		try {
			File base = new File(basePath).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			return !target.equals(base) && target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Only the types error and warning show a dialog; any other type string shows nothing. The
	 * dialog is queued with asyncExec, so this may be called from worker threads as well as the
	 * SWT thread.
	 */
	public void showAlert(final String message, final String type){
		
		if("error".equals(type)){
			Display.getDefault().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error",message);   
				}
			});
		}else if("warning".equals(type)){
			Display.getDefault().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning",
							message);   

				}
			});
		}

	}

	/**
	 * Logs out on the server, then resets local state and returns to the login view. A connection
	 * failure, or any other Throwable during the request, is turned into a success result. The
	 * local logout therefore still happens when the server cannot be reached.
	 */
	public void doLogout(){
		final SwingWorker<ResponseHeader, Void> worker = new SwingWorker<ResponseHeader, Void> () {
			@Override
			protected ResponseHeader doInBackground() throws Exception {
				ResponseHeader responseHeader = null;
				
				try {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("contentFormat", "json");
					String response = HTTPUtil.get("/user/logout",
							map, Store.getInstance().sessionId);
					Gson gson = new Gson();
					responseHeader = gson.fromJson(response, ResponseHeader.class);
					
				} catch(ConnectException e){
					HTTPUtil.AWSELB=null;
					System.out.println("Error in Connection");
					responseHeader = new ResponseHeader();
					responseHeader.setResult("success");
				
				} catch (Throwable e) {
					HTTPUtil.AWSELB=null;
					System.out.println("error in logout");
					responseHeader = new ResponseHeader();
					responseHeader.setResult("success");
					e.printStackTrace(System.out);
				}
				return responseHeader;
			}

			@Override
			protected void done() {
				try {
					final ResponseHeader responseHeader = get();
					if("success".equals(responseHeader.getResult())){
						Display.getDefault().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								// Runs on the SWT thread because showLogin changes widgets.
								// Store.resetInstance comes first, and the fields after it are
								// cleared on whichever instance getInstance returns after that
								// reset.
								HTTPUtil.AWSELB=null;
								Store.resetInstance();
								Store.getInstance().sessionId=null;
								Store.getInstance().user=null;
								Store.getInstance().sessionLiveStatus=null;
								Store.getInstance().autoSaveStatus=false;
								Store.getInstance().livePluginStatus=false;
								 System.out.println("livePluginStatus in logout : "+Store.getInstance().livePluginStatus);
								
								eboxView.showLogin();
							}
							
						});
					}else{
						showCommonError();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
			
		};
		worker.execute();
	}

	/**
	 * Shared fallback message for failed requests. It is posted with asyncExec, so it can be
	 * called from worker threads or from Swing's done().
	 */
	public void showCommonError(){
		Display.getDefault().asyncExec(new Runnable() {
			
			@Override
			public void run() {
				MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", "Oops! Unable to process the request");   
				
			}
		});
	}
	
	/**
	 * Saves the description PDF of the selected problem to a path the user chooses. It runs the
	 * same selection and finished-attempt checks as the other downloads first.
	 */
	public void downloadProblem(Shell shell){
		
		if(!validateProblemAndLang()){
			return;
		}
		Integer selectedSessionIndex = sessionCombo.getSelectionIndex();
		if(hasAttemptFinished(selectedSessionIndex)){
			 Display.getDefault().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Warning",
							"Session Time Ended");
				}
			});
			 return;
		}
		
		int selectedIndex=problemCombo.getSelectionIndex();
		if(selectedIndex<0){
			Display.getDefault().asyncExec(new Runnable() {
			
			@Override
			public void run() {
				MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Warning",
						"Please select the problem which you want to view");
			}
		});
		}
		final Problem problem=Store.getInstance().problemList.get(selectedIndex);
		
		FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);
		fileDialog.setText("Save Problem");
		fileDialog.setFilterExtensions(new String[] { "*.pdf" }); 
		fileDialog.setFilterNames(new String[] { "(*.pdf)" });
		final String selected = fileDialog.open();
		if(selected==null) return;
		
		System.out.println("file selected :"+selected);

		SwingWorker worker = new SwingWorker<Boolean,Void>(){

			@Override
			protected Boolean doInBackground() throws Exception {
				HashMap<String,String> map = new HashMap<String, String>();
				// Only the part after the underscore goes into the path, so 12_34 requests problem
				// 34.
				String problemId=problem.getId().split("_")[1];
				BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(selected));
				boolean result = HTTPUtil.getWriteToStream("/problem/downloadProblemPDF/"+problemId,
						map,Store.getInstance().sessionId,outputStream);
				
				outputStream.close();
				return result;
			}
			
			@Override
			protected void done() {
				try {
					final boolean result = get();
					 Display.getDefault().asyncExec(new Runnable() {
						
						@Override
						public void run() {
							if(result){
								 MessageDialog.openInformation(Display.getCurrent().getActiveShell(),
								 	        "Info", "Problem description downloaded successfully");
							} else{
								MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", "Unable to download problem description");   
							}
						}
					});
					 
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				
			}
		};
		worker.execute();

	}

	/**
	 * Blocking lookup of the user's attempt for the session at the given index. It does no
	 * threading of its own, so it runs on whichever thread calls it: the SWT thread in the
	 * download handlers and a worker thread in the confirm methods. The index must be a valid
	 * position in Store.sessionList.
	 */
	public Boolean hasAttemptFinished(Integer selectedSessionIndex){
		Session selectedSession = Store.getInstance().sessionList.get(selectedSessionIndex);
		HashMap<String, String> map = new HashMap<String, String>(); 
		map.put("amphiSessionId", selectedSession.getId()+"");
		map.put("userId", Store.getInstance().user.id+"");
		String response=null;
		try {
			response = HTTPUtil.get("/projectComponent/hasSessionAttempt", map, Store.getInstance().sessionId);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		Gson gson = new Gson();
		AmphiSessionAttempt amphiSessionAttempt = gson.fromJson(response,
				AmphiSessionAttempt.class);
		return amphiSessionAttempt.getHasAttemptFinished();
	}
	
	/**
	 * Clears the combo and Store.problemList together so combo indexes and list positions stay in
	 * step. The list is emptied in place, so any holder of the same list object also sees it
	 * empty.
	 */
	public void clearProblems(){
		problemCombo.removeAll();
		if(Store.getInstance().problemList!=null){
			Store.getInstance().problemList.clear();
		}
		layout();
	}
	
	/**
	 * Sets an empty list rather than null as the table input.
	 */
	public void clearSubmissionStack(){
		mySubmissionTable.setInput(new ArrayList<Submission>());
		layout();
	}
	
	public void clearLanguage(){
		languageCombo.removeAll();
		layout();
	}
	
	/**
	 * Handles a session selection. It records Store.selectedSession, applies the session's IP
	 * allow-list, then asks the server for the attempt state. Depending on that state it offers to
	 * start the attempt, continues it through checkSecretCode, or reports that time has ended.
	 */
	public void hasAttempt(){
		Integer selectedSessionIndex = sessionCombo.getSelectionIndex();
		final Session selectedSession = Store.getInstance().sessionList.get(selectedSessionIndex);
		Store.getInstance().selectedSession = selectedSession;
		
		if(selectedSession.getIpFiltering()){
			String[] ipList =  selectedSession.getIpList().split(",");
			if(ipList.length>0){
				
				boolean status = false;
				for (int i = 0; i < ipList.length; i++) {
					boolean ipExist = false;
					String[] splittedIpNumList = ipList[i].split("\\.");
					StringBuilder sb = new StringBuilder();
					if(splittedIpNumList.length > 0) {
						for (int j = 0; j < splittedIpNumList.length; j++) {
							
							if(!splittedIpNumList[j].equals("*")){
								sb.append(splittedIpNumList[j]);
								if(j < (splittedIpNumList.length-1))
									sb.append(".");
							}
						}
					}
					String updatedIP = sb.toString();
					System.out.println("updatedIP "+updatedIP);
					System.out.println("getObtainedIPList "+selectedSession.getObtainedIPList());
					// Obtained addresses are comma separated as well. The first one that starts
					// with the prefix ends the search for this allow-list entry.
					String[] obtainedIPList =  selectedSession.getObtainedIPList().split(",");
					for (int j = 0; j < obtainedIPList.length; j++) {
							if(obtainedIPList[j].startsWith(updatedIP)){
								ipExist = true;
								break;
							}
					}
					// One matching allow-list entry is enough, so the outer loop stops there.
					if(ipExist) {
						status = ipExist;
						break;
					}
				}
				
				// With no match, neither the attempt check nor problem loading runs.
				if(!status){
					Display.getDefault().asyncExec(new Runnable() {
						
						@Override
						public void run() {
							MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
									"Assessment is not accessible from certain locations and this computer is not on the allowed list");
						}
					});
					return;
				} 
			}else{
				Display.getDefault().asyncExec(new Runnable() {
					
					@Override
					public void run() {
						MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
								"Assessment is not accessible from certain locations and this computer is not on the allowed list");
					}
				});
				return;
			}
		}
		
		// Repeats the hasSessionAttempt query in the background, this time keeping the whole
		// response, because its flags decide the buttons and the next step.
		SwingWorker<AmphiSessionAttempt,Void> worker = new SwingWorker<AmphiSessionAttempt, Void>(){

			@Override
			protected AmphiSessionAttempt doInBackground() throws Exception {
				HashMap<String, String> map = new HashMap<String, String>(); 
				map.put("amphiSessionId", selectedSession.getId()+"");
				map.put("userId", Store.getInstance().user.id+"");
				String response = HTTPUtil.get("/projectComponent/hasSessionAttempt", map, Store.getInstance().sessionId);
				System.out.println("hasSessionAttempt response ->"+response);
				Gson gson = new Gson();
				final AmphiSessionAttempt amphiSessionAttempt = gson.fromJson(response,
						AmphiSessionAttempt.class);
				// Storing a new attempt object changes the identity that notifyRemainingTime
				// compares against. This ends any polling loop started for an earlier attempt.
				Store.getInstance().currentAttempt = amphiSessionAttempt;
				return amphiSessionAttempt;
			}

			@Override
			protected void done() {
				try {
					final AmphiSessionAttempt amphiSessionAttempt = get();
					
					// A null showResults counts as false. The refresh button is only ever switched
					// on here, never off.
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {	
							//Check for Show Refresh Sub Btn
							if(selectedSession.getShowResults()!=null && selectedSession.getShowResults()){
								refreshMySubmission.setEnabled(true);
							}
						}
					});
					
					// There are three outcomes: no attempt yet asks the user to start one, an
					// unfinished attempt goes straight to checkSecretCode, and a finished attempt
					// only shows a message. syncExec keeps the confirmation on the SWT thread
					// while done() waits for it.
					if(!amphiSessionAttempt.getHasAttempt()){
						Display.getDefault().syncExec(new Runnable() {
				            
				            @Override
				            public void run() {
				                boolean result =MessageDialog.openConfirm(Display.getDefault().getActiveShell(), "Confirm",
				                                "Selected session is not yet started do you wish to attempt the session?");
				                        if(result){
				                             checkSecretCode(selectedSession);
				                        }
				             }
				        });
					}else{
						if(!amphiSessionAttempt.getHasAttemptFinished()){
							checkSecretCode(selectedSession);
						}else{
							Display.getDefault().asyncExec(new Runnable() {
								@Override
								public void run() {	
									MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
									  		"Session Time Ended");
								}
							});
						}
					}
					// The remaining-time button follows the attempt's flag in both directions on
					// every session choice.
					if(amphiSessionAttempt.getShowRemainingTime()){
						Display.getDefault().syncExec(new Runnable() {
							@Override
							public void run() {	
								getRemainingTimeButton.setEnabled(true);
							}
							
						});
					
					}else{
						Display.getDefault().syncExec(new Runnable() {
							@Override
							public void run() {	
								getRemainingTimeButton.setEnabled(false);
							}
							
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		};
		worker.execute();
	}
	
	/**
	 * Asks the server to process the selected session. On success it loads the session's problems
	 * on the SWT thread; otherwise it shows the server's message as an error.
	 */
	public void createAttempt(){
		Integer selectedSessionIndex = sessionCombo.getSelectionIndex();
		final Session selectedSession = Store.getInstance().sessionList.get(selectedSessionIndex);
		
		SwingWorker<ResponseHeader, Void> worker = new SwingWorker<ResponseHeader, Void>(){

			@Override
			protected ResponseHeader doInBackground() throws Exception {
				HashMap<String,String> map = new HashMap<String, String>();
				map.put("contentFormat","json");
				String response = HTTPUtil.get("/amphiSession/processSession/"+selectedSession.getId(), 
						map,Store.getInstance().sessionId);
				
				Gson gson = new Gson();
				final ResponseHeader responseHeader = gson.fromJson(response, ResponseHeader.class);
				return responseHeader;
			}

			@Override
			protected void done() {
				try {
					final ResponseHeader responseHeader=get();
					if("success".equals(responseHeader.getResult())){
						Display.getDefault().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								loadProblems(selectedSession);							
							}
						});
						
					}else{
						showAlert(responseHeader.getMessage(), "error");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		};
		worker.execute();
	}
	
	/**
	 * Fetches the problem list for the session and the current user and replaces
	 * Store.problemList. It copies the submit and finish flags into Store, then rebuilds the
	 * problem combo and button states on the SWT thread.
	 */
	public void loadProblems(final Session selectedSession){

		SwingWorker<List<Problem>,Void> worker = new SwingWorker<List<Problem> ,Void> () {
			
			@Override
			protected List<Problem> doInBackground() throws Exception {
				HashMap<String,String> map = new HashMap<String, String>();
				map.put("amphiSessionId",selectedSession.getId()+"");
				map.put("userId", Store.getInstance().user.id+"");
				
				String response = HTTPUtil.get("/projectComponent/showProjectProblemList",
						map,Store.getInstance().sessionId);
				
				System.out.println("problem response "+response);
				Gson gson = new Gson();
				Type problemType = new TypeToken<ProblemListResponse>(){}.getType();
				
				final ProblemListResponse problemListResponse = gson.fromJson(response,problemType);
				// On a failed result the server's message is shown and an empty list is
				// substituted, so the combo is emptied rather than left holding old problems.
				if(!"success".equals(problemListResponse.getResult())){
					System.out.println("Desc:"+problemListResponse.getMessage());
					Store.getInstance().showSubmitButton=false;
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
								MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
										problemListResponse.getMessage());
						}
					});	
					problemListResponse.setProblemList(new ArrayList<Problem>());
				}
				Store.getInstance().problemList=problemListResponse.getProblemList();
				Store.getInstance().showSubmitButton = problemListResponse.getShowSubmitButton();
				Store.getInstance().showFinishButton = problemListResponse.getShowFinishButton(); 
				return Store.getInstance().problemList;
			}
			
			@Override
			protected void done() {
				try {
					final List<Problem> problemList=get();
					 Display.getDefault().asyncExec(new Runnable() {
						
						@Override
						public void run() {
							// Rebuilt in list order so the combo index stays usable as a
							// Store.problemList index.
							problemCombo.removeAll();
							for(int i=0;i<problemList.size();i++){
								problemCombo.add(problemList.get(i).getName());
							}
							// Submit and refresh share this flag. hasAttempt may already have
							// enabled refresh, and this step can switch it off again.
							if(Store.getInstance().showSubmitButton){
								submitProject.setEnabled(true);
								refreshMySubmission.setEnabled(true);
							
							}else{
								submitProject.setEnabled(false);
								refreshMySubmission.setEnabled(false);
								
							}
							if(Store.getInstance().showFinishButton){
								finishSessionButton.setEnabled(true);
							}else{
								finishSessionButton.setEnabled(false);
							}
							
							// Relies on the Store.currentAttempt that the hasAttempt worker stored
							// earlier. Polling starts only when that attempt asks for the
							// remaining time.
							if(Store.getInstance().currentAttempt.getShowRemainingTime()) {
								System.out.println("notifyRemainingTime thread started");
								notifyRemainingTime();
							}
							layout();
						}
					});
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			
			}
			
		};
		worker.execute();
	}
	
	/**
	 * Starts a background loop that polls the server for the remaining time, updates the label,
	 * and raises one warning when the remaining minutes fall to Store.notifyRemainingTimeInterval.
	 * The loop runs as long as Store.currentAttempt is the object captured here. A new attempt
	 * from another session choice therefore ends it after the current sleep.
	 */
	public void notifyRemainingTime(){
			final AmphiSessionAttempt attempt = Store.getInstance().currentAttempt;
			// The worker is created from the SWT thread but runs on Swing's worker pool. The loop
			// itself touches widgets only through syncExec.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {	
					SwingWorker<Boolean,Void> worker1 = new SwingWorker<Boolean,Void>(){

						@Override
						protected Boolean doInBackground() throws Exception {
							Boolean status = true;
							try{
							 // polls the remaining time until a later session choice replaces the attempt, or an error or an interrupt ends the loop
							 while(attempt == Store.getInstance().currentAttempt) {
									 Map<String, String> params = new HashMap<String, String>();
									 // Store.selectedSession is read on every pass, so it must be
									 // set before polling starts; hasAttempt does this.
									 params.put("sessionId",Store.getInstance().selectedSession.getId().toString()); 
									 final String response = HTTPUtil.post("/projectComponent/obtainRemainingTime",
											params,Store.getInstance().sessionId);
									 Gson gson = new Gson();
									 final ResponseHeader responseHeader = gson.fromJson(response, ResponseHeader.class);
									 // The result field carries milliseconds as text. Integer
									 // division turns 754000 into 754 seconds and then 12 minutes.
									 // A non-numeric result throws and ends the loop through the
									 // outer catch.
									 Long remainingMin = (Long.parseLong(responseHeader.getResult())/1000)/60;
									 
									long notifyRemainingTimeInterval = Store.getInstance().notifyRemainingTimeInterval;
									// remainingTimeFlag arms the one-time warning. It is set only
									// once the remaining minutes are at or above the interval, so
									// polling that starts below the interval does not warn unless
									// the flag was left armed.
									if(!Store.getInstance().remainingTimeFlag) {
										if(remainingMin < notifyRemainingTimeInterval)
											;
										else
											Store.getInstance().remainingTimeFlag = true;
									}
									 // With an interval of 10: a reading of 12 minutes arms the
									 // flag, a later 10 fires the warning and disarms it, and a
									 // following 9 neither re-arms nor warns again.
									 if(remainingMin <= notifyRemainingTimeInterval && Store.getInstance().remainingTimeFlag) {
										 Store.getInstance().remainingTimeFlag = false;
										
										// syncExec holds this background thread until the modal
										// dialog is closed, so polling pauses while the warning is
										// shown.
										Display.getDefault().syncExec(new Runnable() {

										        @Override
										         public void run() {
										               MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info", Store.getInstance().remainingTimeAlertMsg);
										      }
										     });
										 
										// This is the same source-folder check as the Finish
										// button. The first failing project triggers one warning,
										// and the remaining projects are not checked.
										HashMap<String, String> problemProjectMap = Store.getInstance().problemProjectMap;
										if(problemProjectMap != null) {
											Set<String> problemProjectSet = problemProjectMap.keySet();
											for (Iterator iterator = problemProjectSet.iterator(); iterator.hasNext();) {
												String problemId = (String) iterator.next();
												String projectLocation = problemProjectMap.get(problemId);
												File projectIns = new File(projectLocation);

												// confirm the source code available in all projects
												if (!HTTPUtil.checkSrcFolder(projectIns)) {
													Display.getDefault().syncExec(new Runnable() {

														@Override
														public void run() {
															MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning",
																	"Any one of your project doesn't have a valid source code, please check and save the project again.\n\nPlease check your 'src' folder in all the projects, it may not have any java files in it.");
														}
													});
													break;
												}
											}
										}
										// When a problem is selected, a separate worker checks the
										// component's manual-save state and shows the server's
										// message unless the result is success. The polling loop
										// does not wait for that worker.
										final Problem problemIns = Store.getInstance().selectedProblem;
										if(problemIns != null){
											String[] idParts = problemIns.getId().split("_");
											final String componentId = idParts[0];
											SwingWorker<ResponseHeader, Void> worker = new SwingWorker<ResponseHeader, Void>() {

												@Override
												protected ResponseHeader doInBackground() throws Exception {
													HashMap<String, String> map = new HashMap<String, String>();
													map.put("contentFormat", "json");
													String response = HTTPUtil.get("/projectComponent/checkManualSaveForProjectSubmission/" + componentId, map,
															Store.getInstance().sessionId);

													Gson gson = new Gson();
													final ResponseHeader responseHeader = gson.fromJson(response, ResponseHeader.class);
													return responseHeader;
												}

												@Override
												protected void done() {
													try {
														final ResponseHeader responseHeader = get();
														if (!"success".equals(responseHeader.getResult())) {
															Display.getDefault().syncExec(new Runnable() {

																@Override
																public void run() {
																	MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning", responseHeader.getMessage());
																}
															});

														} 
													} catch (Exception e) {
														e.printStackTrace();
													}
												}

											};
											worker.execute();
										}
										
									}
									 
									String remainingTime = responseHeader.getMessage();
									if(remainingTime!=null) {
										// The replacement order matters: hours comes last because
										// the word hours contains an s. For 1h5m30s the steps give
										// 1h5 min 30s, then 1h5 min 30 sec, then 1 hours 5 min 30
										// sec.
										remainingTime = remainingTime.replace("m", " min ");
										remainingTime = remainingTime.replace("s", " sec ");
										remainingTime = remainingTime.replace("h", " hours ");
										System.out.println(remainingTime);
										// Kept in Store so that the label update on the SWT thread
										// reads the latest value.
										Store.getInstance().currentRemainingTime = remainingTime;
										Display.getDefault().syncExec(new Runnable() {

										        @Override
										         public void run() {
										        	 	showRemainingTimeVal.setText(Store.getInstance().currentRemainingTime);
										        }
										});
									}
									
									System.out.println("checkRemainingTime "+(Long.parseLong(responseHeader.getResult())/1000)/60);
									System.out.println("remainingTimeRefreshInterval : "+Store.getInstance().remainingTimeRefreshInterval);
								
								try {
									// Sleeps for Store.remainingTimeRefreshInterval milliseconds
									// between polls; an interrupt ends the loop.
									Thread.sleep(Store.getInstance().remainingTimeRefreshInterval);
								} catch (InterruptedException e) {
									e.printStackTrace();
									break;
								}
								
							 }
						}catch(Exception e) {
								e.printStackTrace();
							}
							return status;
						}
						
						@Override
						protected void done() {
							try {
								get();
								
							} catch (InterruptedException e) {
								e.printStackTrace();
							} catch (ExecutionException e) {
								e.printStackTrace();
							}
						}
					};
					worker1.execute();
				
				}
			});
	}
	/**
	 * Handles a course selection. It records Store.selectedCourse, enables guidelines and allows
	 * logout except for Recruitment courses. In the background it then enters the course on the
	 * server and fetches its session list into Store.sessionList and the session combo.
	 */
	public void loadSessions(){
		Integer selectedCourseIndex = courseCombo.getSelectionIndex();
		final Course selectedCourse=Store.getInstance().courseList.get(selectedCourseIndex);
		Store.getInstance().selectedCourse=selectedCourse;
		guideLinesButton.setEnabled(true);
		if(selectedCourse.getCourseUsage().equals("Recruitment")){
			logoutButton.setEnabled(false);

		}else{
			logoutButton.setEnabled(true);
		}
		
		mySubmissionTable.sc.setVisible(true);
		
		SwingWorker<List<Session>,Void> worker = new SwingWorker<List<Session> ,Void> () {
			
			@Override
			protected List<Session> doInBackground() throws Exception {
				HashMap<String,String> map1 = new HashMap<String, String>();
				
				// The response to this first call is only printed. It is made before the
				// session-list request, which reuses the same response variable.
				String response = HTTPUtil.get("/course/pluginGoToCourse/"+selectedCourse.getId(),
						map1,Store.getInstance().sessionId);
				System.out.println("assign role:"+response);
				
				HashMap<String,String> map = new HashMap<String, String>();
				
				response = HTTPUtil.get("/projectComponent/showSessionList/"+selectedCourse.getId(),
						map,Store.getInstance().sessionId);
				
				System.out.println("showSessionList:"+response);
				Gson gson = new Gson();
				Type sessionType = new TypeToken<List<Session>>(){}.getType();
				
				// The body is parsed directly as a JSON array of sessions, with no result wrapper.
				final List<Session> sessionList = gson.fromJson(response,sessionType);
				Store.getInstance().sessionList=sessionList;
				return sessionList;
			}
			
			@Override
			protected void done() {
				try {
					final List<Session> sessionList=get();
					 Display.getDefault().asyncExec(new Runnable() {
						
						@Override
						public void run() {
							sessionCombo.removeAll();
							for(int i=0;i<sessionList.size();i++){
								sessionCombo.add(sessionList.get(i).getName());
							}
							layout();
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			
			}
			
		};
		worker.execute();
	}

	/**
	 * Handles a problem selection. It sets Store.selectedProblem, decides whether logout and
	 * validate are available, and fills the language combo and Store.languageList from the
	 * problem's language list in the same order.
	 */
	public void loadLanguages(){
		Integer selectedProblemIndex = problemCombo.getSelectionIndex();
		Problem selectedProblem = Store.getInstance().problemList.get(selectedProblemIndex);
		Store.getInstance().selectedProblem=selectedProblem;
		
		// Logout is enabled here only for Lab courses, which is stricter than the Recruitment-only
		// rule applied in loadSessions.
		if(Store.getInstance().selectedCourse.getCourseUsage().equals("Lab")){
			logoutButton.setEnabled(true);
		}else{
			logoutButton.setEnabled(false);
		}
		if(selectedProblem.getShowValidate()){
			validateButton.setEnabled(true);
		}else{
			validateButton.setEnabled(false);
		}
		
		languageCombo.removeAll();
			
		for (String languageName : selectedProblem.getLangList()) {
			languageCombo.add(languageName);
		}
		
		Store.getInstance().languageList=selectedProblem.getLangList();
		
		// When the problem has at least one check, the coding-standard combo and Store.caCheckList
		// are refilled together and the combo is enabled.
		if(selectedProblem.getCaCheckList().size()>0){
			codingStandardCombo.removeAll();
			for (CACheck caCheck : selectedProblem.getCaCheckList()) {
				codingStandardCombo.add(caCheck.getName());
			}
			Store.getInstance().caCheckList=selectedProblem.getCaCheckList();
			codingStandardCombo.setEnabled(true);
		}
		
		layout();
	}
	
	/**
	 * Places the selected template in the Eclipse workspace as a project. Templates are staged in
	 * the workspace root under a folder named by the problem id. When that folder is missing or
	 * empty, the zip is downloaded and extracted there first; otherwise the staged copy is reused.
	 */
	public void checkAndImportTemplateCode(){
		
		int sessionSelectedIndex = sessionCombo.getSelectionIndex();
		Session session=Store.getInstance().sessionList.get(sessionSelectedIndex);
		
		Integer selectedProblemIndex = problemCombo.getSelectionIndex();
		final Problem selectedProblem = Store.getInstance().problemList.get(selectedProblemIndex);
		Integer selectedLanguageIndex = languageCombo.getSelectionIndex();
		final String languageName = Store.getInstance().languageList.get(selectedLanguageIndex);
		final String eclipseRootWorkspacePath=ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
		final String templateZipFilePath = eclipseRootWorkspacePath+File.separator+selectedProblem.getId();
		File templateCode = new File(templateZipFilePath+".zip");
		File projectFolder = new File(templateZipFilePath);
		Boolean isProjectFolderExist = false;
		if(projectFolder.exists()){
			isProjectFolderExist=true;
		}
		System.out.println("isProjectFolderExist "+isProjectFolderExist);
		System.out.println("templateCodeZipFile "+templateCode.exists());
		if(!(isProjectFolderExist) || projectFolder.listFiles().length==0){
			
		SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>(){

			@Override
			protected Boolean doInBackground() throws Exception {
				HashMap<String,String> map = new HashMap<String, String>();
				map.put("problemId", selectedProblem.getId());
				map.put("selectedLang", languageName);
						
				BufferedOutputStream outputStream = new BufferedOutputStream(	new FileOutputStream(templateZipFilePath+".zip"));
				boolean result = HTTPUtil.getWriteToStream(
						"/projectComponent/downloadCodeTemplate", map,
						Store.getInstance().sessionId,outputStream);
				
				outputStream.close();
				return result;
			}
			
			@Override
			protected void done() {
				try {
					final boolean result = get();
					 Display.getDefault().asyncExec(new Runnable() {
						
						@Override
						public void run() {
								if(result){
									ZipFile zipFile=null;
									try {
										zipFile = new ZipFile(templateZipFilePath+".zip");
										// The zip is extracted into the staging folder, whose
										// first entry is the project folder.
										zipFile.extractAll(templateZipFilePath);
										File extractedFolder = new File(templateZipFilePath);
										File projectFolder = extractedFolder.listFiles()[0];
											
										String rootWorkspacePath=ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
										final String templateProjectPath = rootWorkspacePath+File.separator+projectFolder.getName();
										// copyDirectory copies the staging folder's contents into
										// the workspace root, so the project ends up at the
										// workspace root plus the project name before it is
										// imported. Both steps are skipped when a workspace
										// project already has that name.
										if(!isProjectExistInWorkspace(projectFolder.getName())){
											try {
												FileUtils.copyDirectory(extractedFolder, new File(rootWorkspacePath));
											} catch (IOException e) {
												e.printStackTrace();
											}
											importEclipseProjectIntoWorkspace(templateProjectPath);
										}
										
									} catch (ZipException e) {
										e.printStackTrace();
									}
									
								} else{
									MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", "Unable to download Code Template");   
								}
						}
					});
					 
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				
			}
			
		};
		worker.execute();
		}else{
			// Reuse path: if the project folder already exists in the workspace root, it is
			// imported only when it is not yet a workspace project. If it is not on disk, it is
			// copied from staging and then imported.
			File extractedFolder = new File(templateZipFilePath);
			final String projectName=extractedFolder.listFiles()[0].getName();
			final String rootWorkspacePath=ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
			final String templateProjectPath = rootWorkspacePath+File.separator+projectName;
			if(new File(templateProjectPath).exists()){
				if(!isProjectExistInWorkspace(projectName)){
					importEclipseProjectIntoWorkspace(templateProjectPath);
				}
			}else{
				try {
					FileUtils.copyDirectory(extractedFolder, new File(rootWorkspacePath));
					importEclipseProjectIntoWorkspace(templateProjectPath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Loads the user's submissions into the submission table and Store.submissionList, narrowed by
	 * session and problem when those are selected.
	 */
	public void updateMySubmission(){
		Integer selectedSessionIndex = sessionCombo.getSelectionIndex();
	    final Session selectedSession=selectedSessionIndex>=0?Store.getInstance().sessionList.get(selectedSessionIndex):null;
	    
	    // After the attempt has finished, submissions are still shown when the session publishes
	    // results; otherwise only the message appears.
	    if(hasAttemptFinished(selectedSessionIndex) && !selectedSession.getShowResults()){
	    	 Display.getDefault().asyncExec(new Runnable() {
		    	
		    	@Override
		    	public void run() {
		    		MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Warning",
		    			"Session Time Ended");
		    	}
	    	 });
	    	return;
		}
		
		Integer selectedProblemIndex = problemCombo.getSelectionIndex();
		final Problem selectedProblem=selectedProblemIndex>=0?Store.getInstance().problemList.get(selectedProblemIndex):null;
		
		System.out.println("selected Session:"+selectedSession);
		System.out.println("selected Problem:"+selectedProblem);
		
		SwingWorker<SubmissionResponse,Void> worker = new SwingWorker<SubmissionResponse,Void> () {

			@Override
			protected SubmissionResponse doInBackground() throws Exception {
				
				// userId is sent on every request; the session and problem ids are added only when
				// a selection exists.
				HashMap<String,String> map = new HashMap<String, String>();
				map.put("userId", Store.getInstance().user.id+"");
				if(selectedSession != null) {
					map.put("amphiSessionId", selectedSession.getId()+"");
				}
				if(selectedProblem != null) {
					map.put("problemId", selectedProblem.getId()+"");
				}
				
				System.out.println("Map:"+map);
				String response = HTTPUtil.get("/projectComponent/showMySubmission",
						map,Store.getInstance().sessionId);
				System.out.println("submissions list:"+response);
				Gson gson = new Gson();
						
				final SubmissionResponse submissionResponse = gson.fromJson(response,SubmissionResponse.class);
							
				Store.getInstance().submissionList=submissionResponse.getSubmissionList();
							
				return submissionResponse;
			}
			
			@Override
			protected void done() {
				try {
					final SubmissionResponse submissionResponse=get();
					 Display.getDefault().asyncExec(new Runnable() {
						
						@Override
						public void run() {
							mySubmissionTable.setInput(submissionResponse.getSubmissionList());
							layout();
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
		};
		worker.execute();
	
	}
	
	/**
	 * Fetches the user's courses into Store.courseList and fills the course combo from that list
	 * on the SWT thread, which keeps the combo indexes aligned with it.
	 */
	public void loadCourse(){
		SwingWorker<List<Course>,Void> worker = new SwingWorker<List<Course> ,Void> () {
			
			@Override
			protected List<Course> doInBackground() throws Exception {
				HashMap<String,String> map = new HashMap<String, String>();
				map.put("contentFormat", "json");
				String response = HTTPUtil.get("/course/coursetabs",
						map,Store.getInstance().sessionId);
				System.out.println("course list:"+response);
				Gson gson = new Gson();
				Type courseType = new TypeToken<List<Course>>(){}.getType();
				
				final List<Course> courseList = gson.fromJson(response,courseType);
				Store.getInstance().courseList = courseList;
				
				return courseList;
			}
			
			@Override
			protected void done() {
				try {
					final List<Course> courseList=get();
					 Display.getDefault().asyncExec(new Runnable() {
						
						@Override
						public void run() {
							courseCombo.removeAll();
							for(int i=0;i<Store.getInstance().courseList.size();i++){
								courseCombo.add(Store.getInstance().courseList.get(i).getName());
							}
							layout();
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			
			}
			
		};
		worker.execute();
	}
	
	/**
	 * Pre-submit gate that asks the server about the selected problem in the selected session. Any
	 * result other than error leads to submitProjectConfirm on the SWT thread; an error result
	 * shows the server's message instead.
	 */
	public void hasAcceptedStatus(){
		if(!validateProblemAndLang()){
			return;
		}

		int selectedIndex = problemCombo.getSelectionIndex();
		final Problem selectedProblem= Store.getInstance().problemList.get(selectedIndex);
		int sessionSelectedIndex = sessionCombo.getSelectionIndex();
		final Session selectedSession=Store.getInstance().sessionList.get(sessionSelectedIndex);
		SwingWorker worker = new SwingWorker<String,Void>(){

			@Override
			protected String doInBackground() throws Exception {
				HashMap<String,String> map = new HashMap<String, String>();
				map.put("problemId", selectedProblem.getId()+"");
				map.put("amphiSessionId", selectedSession.getId()+"");
				String response = HTTPUtil.get("/projectComponent/hasAcceptedStatus", map, Store.getInstance().sessionId);
				System.out.println("hasAccepted response "+response);
				return response;
			}
			
			@Override
			protected void done() {
				try {
					String response = get();
					Gson gson = new Gson();
					final ResponseHeader responseHeader = gson.fromJson(response, ResponseHeader.class);
					if(!(responseHeader.getResult().equals("error"))){
						Display.getDefault().syncExec(new Runnable() {
				            
				            @Override
				            public void run() {
				            	submitProjectConfirm();
				            }
				        });
					}else{
						Display.getDefault().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
															responseHeader.getMessage());
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		};
		worker.execute();
	}
	
	/**
	 * Checks the attempt off the UI thread, then picks on the SWT thread how to submit. The
	 * selection indexes are captured before the worker starts, so changing the selection during
	 * the check does not change what is submitted.
	 */
	public void submitProjectConfirm(){
		final int sessionSelectedIndex = sessionCombo.getSelectionIndex();
		final int selectedLangIndex = languageCombo.getSelectionIndex();
		final int selectedIndex=problemCombo.getSelectionIndex();
		
		if(!validateProblemAndLang()){
			return;
		}
		
		SwingWorker<String,Void> swingWorker = new SwingWorker<String,Void>(){

			@Override
			protected String doInBackground() throws Exception {
				// An empty string marks a finished attempt, and done() checks for it.
				String response = "true"; 
				if(hasAttemptFinished(sessionSelectedIndex)){
					return "";
				}
				return response;
			}

			@Override
			protected void done() {
				try {
					String response = get();
					if("".equals(response)){
						Display.getDefault().asyncExec(new Runnable() {
							@Override
							public void run() {
								MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
								"Session Time Ended");
							}
						});
						return;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				final Problem selectedProblem = Store.getInstance().problemList.get(selectedIndex);
				final Session selectedSession = Store.getInstance().sessionList.get(sessionSelectedIndex);
				
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						
						String langName = selectedProblem.getLangList().get(selectedLangIndex);
						
						IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
						//check the Project in workspace
						if(projects.length>=1){
							IProject project = projects[0];
							project.getFullPath().toOSString();
						}
						//open the project select dialog for choosing project to submit
						ResourceBundle rb = ResourceBundle.getBundle("ebox_config");
						if(rb.getString("plugin.reTagProject").equals("true")){
							 SubmitProjectDialog projectDialog = new SubmitProjectDialog(Display.getDefault().getActiveShell(),CourseView.this,
										selectedProblem,selectedSession,langName,"submit");
								projectDialog.open();
						}else{
							if(Store.getInstance().problemProjectMap==null){
								System.out.println("Inside if in submit project");
								 SubmitProjectDialog projectDialog = new SubmitProjectDialog(Display.getDefault().getActiveShell(),CourseView.this,
											selectedProblem,selectedSession,langName,"submit");
									projectDialog.open();
							}else if(Store.getInstance().problemProjectMap.get(selectedProblem.getId())==null){
								System.out.println("Inside else if in submit project");
								 SubmitProjectDialog projectDialog = new SubmitProjectDialog(Display.getDefault().getActiveShell(),CourseView.this,
											selectedProblem,selectedSession,langName,"submit");
								projectDialog.open();
							}else{
								System.out.println("Inside else in submit project");
								String projectLocation = Store.getInstance().problemProjectMap.get(selectedProblem.getId());
								submitProject(selectedProblem, selectedSession, langName, projectLocation);
							}
						}
					}
				});
			}
			
		};
		swingWorker.execute();
		
	}
	
	/**
	 * Follows the same flow as submitProjectConfirm with the save mode, and also stops when the
	 * workspace has no projects. A mapped project goes straight to saveProject.
	 */
	public void saveProjectConfirm(){
		System.out.println("Inside saveProjectConfirm");
		final int sessionSelectedIndex = sessionCombo.getSelectionIndex();
		final int selectedLangIndex = languageCombo.getSelectionIndex();
		final int selectedIndex=problemCombo.getSelectionIndex();
		
		if(!validateProblemAndLang()){
			return;
		}
		
		SwingWorker<String,Void> swingWorker = new SwingWorker<String,Void>(){

			@Override
			protected String doInBackground() throws Exception {
				String response = "true"; 
				if(hasAttemptFinished(sessionSelectedIndex)){
					return "";
				}
				return response;
			}

			@Override
			protected void done() {
				try {
					String response = get();
					if("".equals(response)){
						Display.getDefault().asyncExec(new Runnable() {
							@Override
							public void run() {
								MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
										"Session Time Ended");
							}
						});
						return;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				final Problem selectedProblem = Store.getInstance().problemList.get(selectedIndex);
				final Session selectedSession = Store.getInstance().sessionList.get(sessionSelectedIndex);
				
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						
						String langName = selectedProblem.getLangList().get(selectedLangIndex);
						
						IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
						//check the Project in workspace
						if(projects.length<=0){
							MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
				            		"No projects opened");
							return;
						}
						//open the project select dialog for choosing project to save
						ResourceBundle rb = ResourceBundle.getBundle("ebox_config");
						if(rb.getString("plugin.reTagProject").equals("true")){
							 SubmitProjectDialog projectDialog = new SubmitProjectDialog(Display.getDefault().getActiveShell(),CourseView.this,
										selectedProblem,selectedSession,langName,"save");
								projectDialog.open();
						}else{
							if(Store.getInstance().problemProjectMap==null){
								System.out.println("inside if");
								 SubmitProjectDialog projectDialog = new SubmitProjectDialog(Display.getDefault().getActiveShell(),CourseView.this,
											selectedProblem,selectedSession,langName,"save");
									projectDialog.open();
							}else if(Store.getInstance().problemProjectMap.get(selectedProblem.getId())==null){
								System.out.println("inside else if");
								 SubmitProjectDialog projectDialog = new SubmitProjectDialog(Display.getDefault().getActiveShell(),CourseView.this,
											selectedProblem,selectedSession,langName,"save");
								projectDialog.open();
							}else{
								System.out.println("inside else");
								String projectLocation = Store.getInstance().problemProjectMap.get(selectedProblem.getId());
								saveProject(selectedProblem, selectedSession, langName, projectLocation);
							}
						}
					}
				});
	
			}
			
		};
		swingWorker.execute();
		
	}
	
	/**
	 * Follows the same flow with the validate mode and sets Store.selectedProblem before the
	 * check. A mapped project goes straight to validateProject.
	 */
	public void validateProjectConfirm(){
		if(!validateProblemAndLang()){
			return;
		}
		
		final int sessionSelectedIndex = sessionCombo.getSelectionIndex();
		final int selectedLangIndex = languageCombo.getSelectionIndex();
		final int selectedIndex=problemCombo.getSelectionIndex();
		
		Problem problemIns = Store.getInstance().problemList.get(selectedIndex);
		Store.getInstance().selectedProblem = problemIns;
			SwingWorker<String,Void> swingWorker = new SwingWorker<String,Void>(){

			@Override
			protected String doInBackground() throws Exception {
				String response = "true";
				if(hasAttemptFinished(sessionSelectedIndex)){
					return "";
				}
				return response;
			}

			@Override
			protected void done() {
				try {
					String response = get();
					if("".equals(response)){
						Display.getDefault().asyncExec(new Runnable() {
							@Override
							public void run() {
								MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
										"Session Time Ended");
							}
						});
						return;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				final Problem selectedProblem = Store.getInstance().problemList.get(selectedIndex);
				final Session selectedSession = Store.getInstance().sessionList.get(sessionSelectedIndex);
				
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						
						String langName = selectedProblem.getLangList().get(selectedLangIndex);
						
						IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
						System.out.println("projects.length "+projects.length);
						//check the Project in workspace
						if(projects.length>=1){
							IProject project = projects[0];
							project.getFullPath().toOSString();
						}
						//open the project select dialog for choosing project to validate
						ResourceBundle rb = ResourceBundle.getBundle("ebox_config");
						if(rb.getString("plugin.reTagProject").equals("true")){
							 SubmitProjectDialog projectDialog = new SubmitProjectDialog(Display.getDefault().getActiveShell(),CourseView.this,
										selectedProblem,selectedSession,langName,"validate");
								projectDialog.open();
						}else{
							if(Store.getInstance().problemProjectMap==null){
								 SubmitProjectDialog projectDialog = new SubmitProjectDialog(Display.getDefault().getActiveShell(),CourseView.this,
											selectedProblem,selectedSession,langName,"validate");
									projectDialog.open();
							}else if(Store.getInstance().problemProjectMap.get(selectedProblem.getId())==null){
								 SubmitProjectDialog projectDialog = new SubmitProjectDialog(Display.getDefault().getActiveShell(),CourseView.this,
											selectedProblem,selectedSession,langName,"validate");
								projectDialog.open();
							}else{
								String projectLocation = Store.getInstance().problemProjectMap.get(selectedProblem.getId());
								validateProject(selectedProblem, selectedSession, langName, projectLocation);
							}
						}
					}
				});

			}
			
		};
		swingWorker.execute();
	}
	
	/**
	 * Saves the project at projectPath for the problem. The source-folder check runs on the
	 * caller's thread and shows its warning directly, so this must be called on the SWT thread.
	 * The save itself runs in the background through AmphiUtil.saveWorkspace with the argument 2.
	 */
	public void saveProject(Problem selectedProblem,Session selectedSession,String langName,String projectPath){
		Store.getInstance().selectedProblem=selectedProblem;
		File projectIns=new File(projectPath);
		
		if(!HTTPUtil.checkSrcFolder(projectIns)){
			MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning",
					"This project doesn't have a valid source code, please check and save the project again.\n\nPlease check your 'src' folder in the project, it may not have any java files in it.");
			return;
		}
					
		SwingWorker<String, Void> worker = new SwingWorker<String, Void>(){

			@Override
			protected String doInBackground() throws Exception {
				String response = AmphiUtil.saveWorkspace(selectedProblem, selectedSession, langName, projectPath,"2");
				return response;
			}

			@Override
			protected void done() {
				try {
					final String response = get();
					// An empty response ends without any dialog.
					if("".equals(response)){
						return;
					}
					
					System.out.println("Response:"+response);
					Gson gson = new Gson();
					final ResponseHeader responseHeader = gson.fromJson(response, ResponseHeader.class);
					if("success".equals(responseHeader.getResult())){
						Display.getDefault().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
										responseHeader.getMessage());
							}
						});
						
					}else{
						Display.getDefault().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error",
										responseHeader.getMessage());
							}
						});
						
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				
			}
			
		};
		worker.execute();
		
	}
	
	/**
	 * Zips the top level of the project folder and uploads it with the problem, session, language
	 * and folder name. It then shows the server's message as information or as an error.
	 */
	public void submitProject(final Problem selectedProblem,
			final Session selectedSession, final String langName,final String projectPath) {
		Store.getInstance().selectedProblem=selectedProblem;
		
		SwingWorker<String, Void> worker = new SwingWorker<String, Void>(){

			@Override
			protected String doInBackground() throws Exception {
				final String workspacePath=ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
				System.out.println("Workspace path:"+workspacePath);
				System.out.println("project path:"+projectPath);
				// The archive name joins the problem id and the user id with an underscore in the
				// workspace root; for example, problem 12_34 and user 7 give 12_34_7.zip.
				String projectZip=workspacePath+File.separator+selectedProblem.getId()+"_"+Store.getInstance().user.id+".zip";
				File projectFile = new File(projectZip);
				// A leftover archive is deleted first, so the upload holds only the current files
				// instead of being added to an older archive.
				if(projectFile.exists()){
					System.out.println("project path already exist:"+projectPath);
					projectFile.delete();
				}
				 ZipFile zipFile = new ZipFile(projectZip);
				 File projectFolder = new File(projectPath);
				 File[] files = projectFolder.listFiles();
				 // An unreadable or empty folder shows a warning and returns null instead of
				 // uploading.
				 if(files==null||files.length==0){
					 Display.getDefault().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning",
										"No open project found in this workspace");
							}
						});
					 return null;
				 }
				 ZipParameters parameters = new ZipParameters();
				 parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                 parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
				 // Each top-level entry is added separately, folders with their contents and files
				 // on their own, all with normal deflate compression.
				 for (int i = 0; i < files.length; i++) {
					 if(files[i].isDirectory()){
						 zipFile.addFolder(files[i], parameters);
					 }else{
						 zipFile.addFile(files[i], parameters);
					 }
				 }
				 Map<String, String> params = new HashMap<String, String>();
				 params.put("problemId",selectedProblem.getId());
				 params.put("sessionId", selectedSession.getId().toString());
				 params.put("selectedLang", langName);
				 params.put("projectName", projectFolder.getName());
				 // postFile sends the zip as a file upload together with these fields; done()
				 // parses the server's JSON reply.
				 final String response = HTTPUtil.postFile("/projectComponent/submitProject",new File(projectZip),
						params,Store.getInstance().sessionId);
				 
				System.out.println("submit project response"+response);
				return response;
				
			}

			@Override
			protected void done() {
				try {
					final String response = get();
					System.out.println("Response:"+response);
					Gson gson = new Gson();
					final ResponseHeader responseHeader = gson.fromJson(response, ResponseHeader.class);
					if("success".equals(responseHeader.getResult())){
						Display.getDefault().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
										responseHeader.getMessage());
							}
						});
						
					}else{
						Display.getDefault().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error",
										responseHeader.getMessage());
							}
						});
						
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				
			}
			
		};
		worker.execute();
		
	}
	
	/**
	 * Saves the workspace with the argument 3 synchronously on the calling thread. It then runs
	 * the server's test-case validation in the background and shows the result as HTML.
	 */
	public void validateProject(final Problem selectedProblem,
			final Session selectedSession, final String langName,final String projectPath) {
		AmphiUtil.saveWorkspace(selectedProblem, selectedSession, langName, projectPath,"3");
		SwingWorker<String, Void> worker = new SwingWorker<String, Void>(){

			@Override
			protected String doInBackground() throws Exception {
				Map<String, String> params = new HashMap<String, String>();
				params.put("problemId",selectedProblem.getId());
				params.put("sessionId", selectedSession.getId().toString());
				params.put("saveType", "1");
				params.put("selectedLang", langName);
				String response = HTTPUtil.post("/projectComponent/validateTestcaseProject",params,
						Store.getInstance().sessionId);
				
				// The server marks differences with del, ins and optional tags. These are
				// rewritten as spans with inline styles, keeping the strike-through for deletions,
				// so the viewer shows the colours without needing those tags.
				response = response.replaceAll("<del style=\"background:#ffe6e6;\">", "<span style=\"background:#ffe6e6;text-decoration: line-through;\">");
				response = response.replaceAll("</del>", "</span>");
				
				response = response.replaceAll("<ins style=\"background:#e6ffe6;\">", "<span style=\"background:#e6ffe6;\">");
				response = response.replaceAll("</ins>", "</span>");
				
				response = response.replaceAll("<optional>", "<span>");
				response = response.replaceAll("</optional>", "</span>");
				
				System.out.println("validate project response"+response);

				return response;
				
			}

			@Override
			protected void done() {
				try {
					final String response = get();
					HTMLViewer validateView = new HTMLViewer();
					validateView.displayHtml(response,"Validate");

				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				
			}
			
		};
		worker.execute();
		
	}
	
	/**
	 * Saves the template zip for the selected problem and language to a path the user chooses,
	 * named Skeleton by default, without extracting or importing it.
	 */
	public void downloadCodeTemplate(Shell shell){
		if(!validateProblemAndLang()){
			return;
		}
		
		Integer selectedSessionIndex = sessionCombo.getSelectionIndex();
		if(hasAttemptFinished(selectedSessionIndex)){
			 Display.getDefault().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Warning",
							"Session Time Ended");
				}
			});
			 return;
		}
		
		int selectedIndex=problemCombo.getSelectionIndex();
		if(selectedIndex<0){
			Display.getDefault().asyncExec(new Runnable() {
			
			@Override
			public void run() {
				MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Warning",
						"Please select the problem");
			}
		});
		}
		final Problem problem=Store.getInstance().problemList.get(selectedIndex);
		
		int selectedLangIndex = languageCombo.getSelectionIndex();
		
		FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);
		fileDialog.setText("Save Code Template");
		fileDialog.setFilterExtensions(new String[] { "*.zip" }); 
		fileDialog.setFilterNames(new String[] { "(*.zip)" });
		fileDialog.setFileName("Skeleton");
		
		final String selected = fileDialog.open();
		if(selected==null) return;

		System.out.println("file selected :"+selected);

		SwingWorker worker = new SwingWorker<Boolean,Void>(){

			@Override
			protected Boolean doInBackground() throws Exception {
				HashMap<String,String> map = new HashMap<String, String>();
				String langName = problem.getLangList().get(selectedLangIndex);
				map.put("problemId", problem.getId());
				map.put("selectedLang", langName);
						
				BufferedOutputStream outputStream = new BufferedOutputStream(
						new FileOutputStream(selected));
				
				boolean result = HTTPUtil.getWriteToStream(
						"/projectComponent/downloadCodeTemplate", map,
						Store.getInstance().sessionId,outputStream);
				outputStream.close();
				return result;
			}
			
			@Override
			protected void done() {
				try {
					final boolean result = get();
					Display.getDefault().asyncExec(new Runnable() {

							@Override
							public void run() {
								if (result) {
									MessageDialog.openInformation(Display
											.getCurrent().getActiveShell(),
											"Info",
											"Code Template downloaded successfully");
								} else {
									MessageDialog.openError(Display
											.getCurrent().getActiveShell(),
											"Error",
											"Unable to download Code Template description");
								}

							}
						});

				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}

			}
			
		};
		worker.execute();
	}
	
	/**
	 * Handles a language selection. It stores Store.selectedLang and, when the problem's
	 * codeTemplateList has an entry for this language index, enables or disables the template
	 * button by that flag.
	 */
	public void updateLanguage(){
		if(!validateProblemAndLang()){
			return;
		}
		Integer selectedProblemIndex = problemCombo.getSelectionIndex();
		Problem selectedProblem = Store.getInstance().problemList.get(selectedProblemIndex);
		Integer selectedLanguageIndex = languageCombo.getSelectionIndex();
		String languageName=selectedProblem.getLangList().get(selectedLanguageIndex);
		Store.getInstance().selectedLang=languageName;
		// codeTemplateList runs parallel to the language list, and the size check keeps the index
		// in range. When the list is null or too short, the button keeps its previous state.
		if(selectedProblem.getCodeTemplateList()!=null&&selectedProblem.getCodeTemplateList().size()>selectedLanguageIndex){
			Boolean codeTemplateExist = selectedProblem.getCodeTemplateList().get(selectedLanguageIndex);
			if(codeTemplateExist){
				downloadCodeTemplateButton.setEnabled(true);
				//If the code template status is unknown, check whether it is an Eclipse project
				if(Store.getInstance().templateCodeStatusMap.get(selectedProblem.getId()+languageName)==null){
					checkTemplateCodeIsEclipseProject();
				}else if(Store.getInstance().templateCodeStatusMap.get(selectedProblem.getId()+languageName).equals("Eclipse")) {					
					checkAndImportTemplateCode();
				}
			}else{
				downloadCodeTemplateButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * Tells the server to finish the session for every component in the problem list, then clears
	 * the problem and language combos. After that it either points the user to the results or,
	 * when the user has a single session, logs out.
	 */
	public void finishSession(){
		if(!validateProblemAndLang()){
			return;
		}
		
		final StringBuffer sb=new StringBuffer();
		HashSet<String> componentIdSet=new HashSet<String>();
		int sessionSelectedIndex = sessionCombo.getSelectionIndex();
		final Session selectedSession=Store.getInstance().sessionList.get(sessionSelectedIndex);
		// Component ids are de-duplicated and each one is followed by #. Problems 12_34, 12_35 and
		// 13_1 give 12# and 13#, joined in HashSet order as 12#13# or 13#12#.
		for (Problem problem : Store.getInstance().problemList) {
			componentIdSet.add(problem.getId().split("_")[0]);
		}
		for (String compId : componentIdSet) {
			sb.append(compId);
			sb.append("#");
		}
		
		System.out.println("Component ID :"+sb.toString());
		
		SwingWorker<ResponseHeader, Void> worker = new SwingWorker<ResponseHeader, Void>(){

			@Override
			protected ResponseHeader doInBackground() throws Exception {
				Map<String, String> params = new HashMap<String, String>();
				params.put("componentId", sb.toString());
				params.put("sessionId", selectedSession.getId().toString());
				
				// The finish button is disabled during the request and is re-enabled only when the
				// result is success.
				Display.getDefault().asyncExec(new Runnable() {
					
					@Override
					public void run() {
						finishSessionButton.setEnabled(false);
					}
				});
				
				final String response = HTTPUtil.post("/projectComponent/finishSessionPlugin",params,
						Store.getInstance().sessionId);
				Gson gson = new Gson();
				final ResponseHeader responseHeader = gson.fromJson(response, ResponseHeader.class);
				 
				System.out.println("finish session response"+responseHeader);
				return responseHeader;
				
			}

			@Override
			protected void done() {
				try {
					final ResponseHeader response = get();
					if("success".equals(response.getResult())){
						
						Display.getDefault().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								finishSessionButton.setEnabled(true);
							}
						});
						System.out.println("finish session Message:"+response.getMessage());
										
						Display.getDefault().asyncExec(new Runnable() {
									
									@Override
									public void run() {
										problemCombo.removeAll();
										languageCombo.removeAll();
										if(selectedSession.getShowResults()){
											MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
													"Now you can see the Marks By Clicking the Refresh Submission Button");
										}else{
											MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
													"Your project(s) successfully sent for evaluation.");
											// Logout follows only when results are hidden and the
											// session list holds exactly one session.
											if(Store.getInstance().sessionList.size()==1){
												doLogout();	
											}
										}
									}
						});		
						
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
						
			}
					
		};
		worker.execute();
				
	}
	
	/**
	 * A one-off refresh of the remaining-time label for the selected session. It uses the same
	 * label format as notifyRemainingTime but does not touch the warning flag.
	 */
	public void getRemainingTime(){
		if (!validateProblemAndLang()) {
			return;
		}
		int sessionSelectedIndex = sessionCombo.getSelectionIndex();
		// This session check follows validateProblemAndLang, and an index of -1 gets its own
		// message.
		if(sessionSelectedIndex==-1){
			Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
					"Please select the Session");
				}
			});
			return;
		}
		final Session selectedSession=Store.getInstance().sessionList.get(sessionSelectedIndex);
			
		if(hasAttemptFinished(sessionSelectedIndex)){
			 Display.getDefault().asyncExec(new Runnable() {
				    	
				    	@Override
				    	public void run() {
				    		MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
				    			"Session Time Ended");
				    	}
			    	 });
			return;
		}
		
		SwingWorker<ResponseHeader, Void> worker = new SwingWorker<ResponseHeader, Void>(){
		
			@Override
			protected ResponseHeader doInBackground() throws Exception {
				Map<String, String> params = new HashMap<String, String>();
				params.put("sessionId", selectedSession.getId().toString());
				
				final String response = HTTPUtil.post("/projectComponent/sessionRemainingTime",params,
								Store.getInstance().sessionId);
				Gson gson = new Gson();
				final ResponseHeader responseHeader = gson.fromJson(response, ResponseHeader.class);
				 
				System.out.println("remaining time response"+responseHeader);
				return responseHeader;
			}
		
			@Override
			protected void done() {
				try {
					final ResponseHeader response = get();
					if("success".equals(response.getResult())){
					System.out.println("remaining time Message:"+response.getMessage());
										
					Display.getDefault().asyncExec(new Runnable() {
											
							@Override
							public void run() {
								String remainingTime = response.getMessage();
								if(remainingTime!=null){
									remainingTime = remainingTime.replace("m", " min ");
									remainingTime = remainingTime.replace("s", " sec ");
									remainingTime = remainingTime.replace("h", " hours ");
									System.out.println(remainingTime);
									showRemainingTimeVal.setText(remainingTime);
								}							
							}
						});		
										
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
							
			}
							
		};
		worker.execute();
	}
	
	/**
	 * Shows the HTML description of the selected problem. It does not validate the selection
	 * itself, so callers must make sure the problem, language and session indexes are valid;
	 * viewProblemConfirm does so.
	 */
	public void viewProblem(){
		int selectedIndex = problemCombo.getSelectionIndex();
		int sessionSelectedIndex = sessionCombo.getSelectionIndex();
		final int selectedLangIndex = languageCombo.getSelectionIndex();
		
		if(hasAttemptFinished(sessionSelectedIndex)){
			 Display.getDefault().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
							"Session Time Ended");
				}
			});
			 return;
		}
		
		SwingWorker<String,Void> worker = new SwingWorker<String, Void>(){

			@Override
			protected String doInBackground() throws Exception {
				// Records the problem, session and language in Store from the captured indexes, so
				// later actions see the same selection.
				Problem  selectedProblem=Store.getInstance().problemList.get(selectedIndex);
				Session selectedSession=Store.getInstance().sessionList.get(sessionSelectedIndex);
				
				String selectedLang=selectedProblem.getLangList().get(selectedLangIndex);
				Store.getInstance().selectedProblem=selectedProblem;
				Store.getInstance().selectedSession=selectedSession;
				Store.getInstance().selectedLang=selectedLang;
				
				HashMap<String,String> map = new HashMap<String,String>();
				map.put("hidePageNumber","true");
				String problemId = selectedProblem.getId().split("_")[1];
				
				final String response = HTTPUtil.post("/problem/showProblemHTML/"+problemId,map,
						Store.getInstance().sessionId);
				return response;
			}

			@Override
			protected void done() {
				try {
					final String response = get();
					HTMLViewer htmlViewer = new HTMLViewer();
					htmlViewer.displayHtml(response,"View Problem");

				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}

			}
			
		};
		worker.execute();
	}
	
	/**
	 * Fetches the save status of every component in the problem list for the selected session and
	 * language and stores it in Store.problemProjectList. It opens PreviewProjectDialog when the
	 * result is success. The component list is #-terminated in the same way as in finishSession.
	 */
	public void previewProject(final String langName){
		if(!validateProblemAndLang()){
			return;
		}
		final int sessionSelectedIndex = sessionCombo.getSelectionIndex();
		final int selectedLangIndex=languageCombo.getSelectionIndex();
		
		final Session selectedSession = Store.getInstance().sessionList.get(sessionSelectedIndex);
		final StringBuffer sb=new StringBuffer();
		HashSet<String> componentIdSet=new HashSet<String>();
		
		for (Problem problem : Store.getInstance().problemList) {
			componentIdSet.add(problem.getId().split("_")[0]);
		}
		for (String compId : componentIdSet) {
			sb.append(compId);
			sb.append("#");
		}
		
		SwingWorker worker = new SwingWorker<ResponseHeader, Void>() {

			@Override
			protected ResponseHeader doInBackground() throws Exception {
				Map<String, String> params = new HashMap<String, String>();
				params.put("projectCompList", sb.toString());
				params.put("sessionId", selectedSession.getId().toString());
				params.put("langName", langName);
				final String response = HTTPUtil.post("/projectComponent/problemSaveStatus", params,
						Store.getInstance().sessionId);
				System.out.println("problemSaveStatus" + response);
				Gson gson = new Gson();
				
				Type problemProjectType = new TypeToken<ProblemProjectListResponse>(){}.getType();
				
				// The list response is read through ResponseHeader, so its result field decides
				// whether the dialog opens.
				final ProblemProjectListResponse problemProjectListResponse = gson.fromJson(response,problemProjectType);
				Store.getInstance().problemProjectList=problemProjectListResponse.getProblemProjectList();
				
				return problemProjectListResponse;
				
			}

			@Override
			protected void done() {
				try {
					final ResponseHeader response = get();
					if ("success".equals(response.getResult())) {
							Display.getDefault().asyncExec(new Runnable() {

								@Override
								public void run() {
									String langName = Store.getInstance().problemList.get(problemCombo.getSelectionIndex()).getLangList().get(selectedLangIndex);
									
									PreviewProjectDialog projectDialog = new PreviewProjectDialog(Display.getDefault().getActiveShell(),CourseView.this);
									projectDialog.open();
									layout();
								}
							});
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
	
			}

		};
		worker.execute();

	}
	
	/**
	 * Processes the session on the server and reads whether a key is needed. A null keyRequired
	 * means no key, so the problems load at once; true opens SecretCodeDialog for the returned key
	 * type.
	 */
	public void checkSecretCode(final Session selectedSession){
		Store.getInstance().selectedSession=selectedSession;
		SwingWorker<SecretCodeResponse, Void> worker = new SwingWorker<SecretCodeResponse, Void>(){

			@Override
			protected SecretCodeResponse doInBackground() throws Exception {
				HashMap<String,String> map = new HashMap<String, String>();
				map.put("contentFormat","json");
				// Sends the same processSession request as createAttempt, but reads the body as
				// SecretCodeResponse to learn whether a key is required.
				String response = HTTPUtil.get("/amphiSession/processSession/"+selectedSession.getId(), 
						map,Store.getInstance().sessionId);
				
				System.out.println("checkSecretCode response "+response);
				Gson gson = new Gson();
				final SecretCodeResponse secretCodeResponse = gson.fromJson(response, SecretCodeResponse.class);
				
				return secretCodeResponse;
			}

			@Override
			protected void done() {
				try {
					final SecretCodeResponse secretCodeResponse = get();
					if(secretCodeResponse.getKeyRequired()==null){
						loadProblems(selectedSession);
					}else if(secretCodeResponse.getKeyRequired()){
						Display.getDefault().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								 SecretCodeDialog secretCodeDialog = new SecretCodeDialog(Display.getDefault().getActiveShell(),CourseView.this,secretCodeResponse.getKeyType());
								 secretCodeDialog.open();
							}
						});
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		};
		worker.execute();
	}
	
	/**
	 * Sends the entered code for the selected session. Success loads the problems; failure shows
	 * the server's message and reopens SecretCodeDialog with the same key type so the user can try
	 * again.
	 */
	public void verifySecretCode(final String keyType,final String secretCode){
		Integer selectedSessionIndex = sessionCombo.getSelectionIndex();
		final Session selectedSession = Store.getInstance().sessionList.get(selectedSessionIndex);
		
		SwingWorker<SecretCodeResponse, Void> worker = new SwingWorker<SecretCodeResponse, Void>(){

			@Override
			protected SecretCodeResponse doInBackground() throws Exception {
				HashMap<String,String> map = new HashMap<String, String>();
				// Only the inital key type adds the extra a parameter.
				if(keyType.equals("inital")){
					map.put("a", "1");
				}
				map.put("id", selectedSession.getId().toString());
				map.put("secretCode", secretCode);
				map.put("contentFormat", "json");
				String response = HTTPUtil.post("/amphiSession/checkSecretCode", map,
						Store.getInstance().sessionId);
				System.out.println("verifySecretCode response "+response);
				Gson gson = new Gson();
				final SecretCodeResponse secretCodeResponse = gson.fromJson(response, SecretCodeResponse.class);
				
				return secretCodeResponse;

			}

			@Override
			protected void done() {
				try {
					final SecretCodeResponse response = get();
					if("success".equals(response.getResult())){
						loadProblems(selectedSession);
					}else{
						Display.getDefault().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
										response.getMessage());
								SecretCodeDialog secretCodeDialog = new SecretCodeDialog(Display.getDefault().getActiveShell(),CourseView.this,keyType);
								secretCodeDialog.open();
							}
						});
					}
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
			
		};
		
		worker.execute();
		
	}
	
	/**
	 * A Runnable that carries a dialog answer out of syncExec. result stays false until run()
	 * executes, and a cancelled confirmation also leaves it false.
	 */
	class ProjectOverrideConfirm implements Runnable{
		private boolean result=false;
		public void run(){
			result = MessageDialog.openConfirm(Display.getDefault().getActiveShell(), "Confirm",
					"Project already exists in the current workspace! Do you want to override the files?");
		}
		public boolean getResult(){
			return result;
		}
		
	}
	
	/**
	 * Follows the same confirm flow with the viewProblem mode; a mapped project leads straight to
	 * viewProblem.
	 */
	public void viewProblemConfirm(){
		
		final int sessionSelectedIndex = sessionCombo.getSelectionIndex();
		final int selectedLangIndex = languageCombo.getSelectionIndex();
		final int selectedIndex=problemCombo.getSelectionIndex();
		
		if(!validateProblemAndLang()){
			return;
		}
		
		SwingWorker<String,Void> swingWorker = new SwingWorker<String,Void>(){

			@Override
			protected String doInBackground() throws Exception {
				String response = "true";
				if(hasAttemptFinished(sessionSelectedIndex)){
					return "";
				}
				return response;
			}

			@Override
			protected void done() {
				try {
					String response = get();
					if("".equals(response)){
						Display.getDefault().asyncExec(new Runnable() {
							@Override
							public void run() {
								MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
										"Session Time Ended");
							}
						});
						return;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				final Problem selectedProblem = Store.getInstance().problemList.get(selectedIndex);
				final Session selectedSession = Store.getInstance().sessionList.get(sessionSelectedIndex);
				
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						
						String langName = selectedProblem.getLangList().get(selectedLangIndex);
						
						IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
						//check the Project in workspace
						if(projects.length<=0){
							MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Info",
				            		"No projects opened");
							return;
						}
						//open the project select dialog for choosing project to view
						ResourceBundle rb = ResourceBundle.getBundle("ebox_config");
						if(rb.getString("plugin.reTagProject").equals("true")){
							 SubmitProjectDialog projectDialog = new SubmitProjectDialog(Display.getDefault().getActiveShell(),CourseView.this,
										selectedProblem,selectedSession,langName,"viewProblem");
								projectDialog.open();
						}else{
							if(Store.getInstance().problemProjectMap==null){
								System.out.println("Inside if in view problem");
								 SubmitProjectDialog projectDialog = new SubmitProjectDialog(Display.getDefault().getActiveShell(),CourseView.this,
											selectedProblem,selectedSession,langName,"viewProblem");
									projectDialog.open();
							}else if(Store.getInstance().problemProjectMap.get(selectedProblem.getId())==null){
								System.out.println("Inside else in view problem");
								 SubmitProjectDialog projectDialog = new SubmitProjectDialog(Display.getDefault().getActiveShell(),CourseView.this,
											selectedProblem,selectedSession,langName,"viewProblem");
								projectDialog.open();
							}else{
								viewProblem();
							}
						}
					}
				});
			}
		};
		swingWorker.execute();
		
	}
	
	/**
	 * Creates Store.problemProjectMap on first use, and a later call for the same problem id
	 * replaces the recorded location. The confirm methods read this map to decide whether to skip
	 * the project dialog.
	 */
	public void saveProblemProjectMap(Problem problem,String projectLocation){
		 if(Store.getInstance().problemProjectMap==null){
			Store.getInstance().problemProjectMap=new HashMap<String, String>();		 
		}
		 Store.getInstance().problemProjectMap.put(problem.getId(), projectLocation);
	 }
	 
	/**
	 * Reads the .project file in the given folder and registers the project under the name in that
	 * description, not the folder name, then opens it. Creation fails with a CoreException when a
	 * project with that name already exists; failures are only printed.
	 */
	public void importEclipseProjectIntoWorkspace(String eclipseProjectPath){
		try {
			IProjectDescription description = ResourcesPlugin.getWorkspace()
					.loadProjectDescription(
							new Path(eclipseProjectPath+File.separator+".project"));
			final IProject project = ResourcesPlugin.getWorkspace().getRoot()
					.getProject(description.getName());
			project.create(description, null);
			project.open(null);
		} catch (ResourceException re) {
			re.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares the name, case-sensitively, with every project in the workspace root, open or
	 * closed.
	 */
	public Boolean isProjectExistInWorkspace(String projectName){
		Boolean isProjectExist=false;
		IProject[] projectList = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		for (IProject projectIns : projectList) {
			if(projectIns.getName().equals(projectName)){
				isProjectExist=true;
				break;
			}
		}
		return isProjectExist;
	}
	
	/**
	 * Downloads the template into the system temp folder, extracts it to a folder named by the
	 * problem id plus the language, and classifies it by whether its first entry holds a .project
	 * file. The result is recorded in templateCodeStatusMap, so later selections skip this
	 * download. Eclipse templates are then imported through checkAndImportTemplateCode, which
	 * stages its own copy in the workspace.
	 */
	public void checkTemplateCodeIsEclipseProject(){
		Integer selectedProblemIndex = problemCombo.getSelectionIndex();
		final Problem selectedProblem = Store.getInstance().problemList.get(selectedProblemIndex);
		Integer selectedLanguageIndex = languageCombo.getSelectionIndex();
		final String languageName = Store.getInstance().languageList.get(selectedLanguageIndex);
		final String tempDirectory=System.getProperty("java.io.tmpdir");
		
		SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>(){

			@Override
			protected Boolean doInBackground() throws Exception {
				HashMap<String,String> map = new HashMap<String, String>();
				map.put("problemId", selectedProblem.getId());
				map.put("selectedLang", languageName);
						
				BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(tempDirectory+File.separator+selectedProblem.getId()+".zip"));
				boolean result = HTTPUtil.getWriteToStream("/projectComponent/downloadCodeTemplate", map,
						Store.getInstance().sessionId,outputStream);
				
				outputStream.close();
				return result;
			}
			
			@Override
			protected void done() {
				try {
					final boolean result = get();
					 Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
								if(result){
									ZipFile zipFile=null;
									try {
									zipFile = new ZipFile(tempDirectory+File.separator+selectedProblem.getId()+".zip");
									zipFile.extractAll(tempDirectory+File.separator+selectedProblem.getId()+languageName);
									File extractedFolder = new File(tempDirectory+File.separator+selectedProblem.getId()+languageName);
									File projectFolder = extractedFolder.listFiles()[0];
									
									File eclipseProjectFile = new File(projectFolder + File.separator + ".project");
									if(eclipseProjectFile.exists()){
										Store.getInstance().templateCodeStatusMap.put(selectedProblem.getId()+languageName, "Eclipse");
										checkAndImportTemplateCode();
										MessageDialog.openInformation(Display.getCurrent().getActiveShell(),
												"Info","The code skeleton is now imported into Eclipse and you will be able to see it in Package explorer View. To download skeleton again, rename the current skeleton and click on 'Download Code Template' button.");
        	                        	
									}else{
										Store.getInstance().templateCodeStatusMap.put(selectedProblem.getId()+languageName, "NonEclipse");    
										MessageDialog.openInformation(Display.getDefault().getActiveShell(),
												"Info","Please create a Project in Eclipse SDE, by clicking on 'New -> Project' in Package Explorer View', Please use this project for ALL operations you perform while you develop the solution");
        	                        }
									} catch (ZipException e) {
										e.printStackTrace();
									}
								}
						}
					});
					 
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
		};
		worker.execute();
	}
	
}
