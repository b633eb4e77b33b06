/*
 * Shows a read-only combo of the projects in the Eclipse workspace. On OK, it hands the chosen
 * project's location on disk to courseView for the action named by submitType. The combo listener
 * stores the picked IProject by its index into the same array the combo was filled from, and
 * okPressed reads that field after the dialog has closed. Each of the four recognised actions also
 * records the problem-to-location mapping through saveProblemProjectMap and sets
 * currentProjectLocation in the shared Store.
 */
package com.ralsaro.ebox.eclipse.plugin.views;

import com.ralsaro.ebox.eclipse.plugin.dataobject.Problem;
import com.ralsaro.ebox.eclipse.plugin.dataobject.Session;
import com.ralsaro.ebox.eclipse.plugin.dataobject.Store;
import com.ralsaro.ebox.eclipse.plugin.util.AmphiUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user pick a workspace project, then submits, saves, validates or views the problem
 * depending on submitType.
 */
public class SubmitProjectDialog extends Dialog {

	private Problem problem;
	private Session session;
	private String langName;
	private String submitType;
	private List projectList;
	/**
	 * Stays null until the user picks a combo entry. Until then, okPressed does nothing beyond
	 * closing the dialog.
	 */
	private IProject selectedProject = null;
	private CourseView courseView;
	private Combo projectCombo;

	/**
	 * session and langName are only passed on to courseView and AmphiUtil. problem also supplies
	 * the label text.
	 */
	public SubmitProjectDialog(Shell parent, CourseView courseView, Problem problem, Session session,String langName,String submitType) {
		super(parent);
		this.problem = problem;
		this.session = session;
		this.courseView = courseView;
		this.langName = langName;
		this.submitType = submitType;
    }

    @Override
    protected void okPressed()
    {
        // The dialog closes first. With no project chosen, or a submitType other than the four
        // below, nothing further happens.
        super.okPressed();
		if(selectedProject == null){
			return;
		}
		// submitType must be non-null and is matched case-sensitively.
		if(submitType.equals("submit")){
			// getLocation().toOSString() gives the project's path on disk in the platform's form,
			// and it is recomputed for each use in these branches.
			courseView.submitProject(problem, session,langName,selectedProject.getLocation().toOSString());
			courseView.saveProblemProjectMap(problem, selectedProject.getLocation().toOSString());
			// The shared location is set last, after the submit call and the mapping.
			Store.getInstance().currentProjectLocation =selectedProject.getLocation().toOSString();
		} else if(submitType.equals("save")){
            courseView.saveProject(problem, session,langName,selectedProject.getLocation().toOSString());
			courseView.saveProblemProjectMap(problem, selectedProject.getLocation().toOSString());
			Store.getInstance().currentProjectLocation =selectedProject.getLocation().toOSString();
		} else if(submitType.equals("validate")){
			courseView.validateProject(problem, session, langName, selectedProject.getLocation().toOSString());
			courseView.saveProblemProjectMap(problem, selectedProject.getLocation().toOSString());
			// Only validate and viewProblem also save the workspace, passing "2" and "1"
			// respectively.
			AmphiUtil.saveWorkspace(problem, session, langName, selectedProject.getLocation().toOSString(),"2");
			Store.getInstance().currentProjectLocation =selectedProject.getLocation().toOSString();
		}
		else if(submitType.equals("viewProblem")){
			courseView.viewProblem();
			courseView.saveProblemProjectMap(problem, selectedProject.getLocation().toOSString());
			AmphiUtil.saveWorkspace(problem, session, langName, selectedProject.getLocation().toOSString(),"1");
			Store.getInstance().currentProjectLocation =selectedProject.getLocation().toOSString();
		} 
    }

    @Override
    protected void cancelPressed()
    {
		super.cancelPressed();
		System.out.println("Cancel button pressed");
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
		Composite container = (Composite) super.createDialogArea(parent);
		Label label = new Label(container, SWT.NONE);
		label.setText("Please choose the project for the problem \"" + problem.getName() + "\"");
		// READ_ONLY limits the user to the listed names, so any selection maps to a real project.
		projectCombo = new Combo(container, SWT.DROP_DOWN|SWT.READ_ONLY|SWT.BORDER|SWT.H_SCROLL); 
		projectCombo.setSize(100, 30);
		projectCombo.removeAll();
		// Captured once and added in order, so a combo index maps straight to the same position in
		// this array.
		final IProject[] projects= ResourcesPlugin.getWorkspace().getRoot().getProjects();
		for(int i=0;i<projects.length;i++)
		{
			projectCombo.add(projects[i].getName());
		}

		projectCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				// Because names were added in array order, choosing the third entry gives index 2
				// and selects projects[2].
				final Integer selectedProjectIndex = projectCombo.getSelectionIndex();
				selectedProject = projects[selectedProjectIndex];
				
			} });

		// Only the label and combo are added here. The OK and Cancel buttons come from the JFace
		// Dialog superclass.
		return container;
    }
}
