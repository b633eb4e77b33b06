/*
 * Shows a dialog listing the projects held in the shared Store, and each row carries a button that
 * downloads that problem's last saved workspace to a zip file the user picks. createDialogArea
 * builds a scrolled table whose third column places a Button over every cell through a
 * TableEditor, and each click calls downloadLatestProject. That method matches the row to a
 * Problem in Store.getInstance().problemList and asks for a target path on the SWT thread. It then
 * streams the HTTP response into the file on a SwingWorker thread and reports the result back on
 * the SWT display thread. Pressing OK may end the session through courseView, depending on the
 * Store's window status.
 */
package com.ralsaro.ebox.eclipse.plugin.views;

import com.ralsaro.ebox.eclipse.plugin.dataobject.Problem;
import com.ralsaro.ebox.eclipse.plugin.dataobject.ProblemProject;
import com.ralsaro.ebox.eclipse.plugin.dataobject.Store;
import com.ralsaro.ebox.eclipse.plugin.util.HTTPUtil;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lists Store.getInstance().problemProjectList with one download button per row, and saves the
 * chosen project as a zip.
 */
public class PreviewProjectDialog extends Dialog
{

	private CourseView courseView;
	private TableViewer tableViewer;
	/**
	 * Collects each button the third column creates, across all updates. Only setInput disposes
	 * and clears them.
	 */
	ArrayList<Button> detailButtonsList = new ArrayList<Button>();
	/**
	 * Kept for the FileDialog in downloadLatestProject, which needs a Shell to open on.
	 */
	Shell parent;

	public PreviewProjectDialog(Shell parent, CourseView courseView)
	{
		super(parent);
		this.courseView = courseView;
		this.parent = parent;
	}

	@Override
	protected void okPressed()
	{
		super.okPressed();
		// The dialog closes first. The session is finished only when the window status is anything
		// but "Preview", and a null status throws here.
		if (!Store.getInstance().problemProjectWindowStatus.equals("Preview"))
			courseView.finishSession();

	}

	@Override
	protected void cancelPressed()
	{
		super.cancelPressed();
		System.out.println("Cancel button pressed");
	}

	@Override
	protected Control createDialogArea(Composite composite)
	{

		Composite container = (Composite) super.createDialogArea(composite);
		Label label = new Label(container, SWT.NONE);
		label.setText("Please review your recently saved solution for the problem");

		// The scrolled area is created on composite, the dialog's parent, not on container, so it
		// sits beside the label's area rather than inside it.
		final ScrolledComposite sc = new ScrolledComposite(composite,
				SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		sc.setLayoutData(gridData);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		tableViewer = new TableViewer(sc, SWT.MULTI);
		final Table table = tableViewer.getTable();
		table.getVerticalBar().setVisible(true);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		tableViewer.setContentProvider(new ArrayContentProvider());
		System.out.println(table.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
		table.setSize(table.computeSize(800, 130, true));

		TableViewerColumn col = createTableViewerColumn(tableViewer,
				"Problem Name", 300, 0);
		col.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				System.out.println("Inside Problem Name" + element);
				// Each element comes straight from problemProjectList through
				// ArrayContentProvider, so any element that is not a ProblemProject throws
				// ClassCastException when its row is drawn.
				ProblemProject s = (ProblemProject) element;
				return s.getProblemName();
			}
		});
		TableViewerColumn col1 = createTableViewerColumn(tableViewer,
				"Project Name", 300, 0);
		col1.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public String getText(Object element)
			{

				System.out.println("Inside Project Name" + element);
				ProblemProject s = (ProblemProject) element;
				return s.getProjectName();
			}
		});

		// The untitled 600-wide column exists only to host the download buttons.
		col = createTableViewerColumn(tableViewer, "", 600, 0);
		col.setLabelProvider(new ColumnLabelProvider()
		{
			// Maps each row element to its live button within this provider. HashMap matches keys
			// by the element's equals and hashCode.
			Map<Object, Button> buttons = new HashMap<Object, Button>();

			@Override
			public void update(ViewerCell cell)
			{
				TableItem item = (TableItem) cell.getItem();
				final ProblemProject problemProject = (ProblemProject) cell
						.getElement();
				// Parenting the button to the viewer row's control, which is the table itself,
				// lets the TableEditor place it over the cell.
				Button button = new Button((Composite) cell.getViewerRow()
						.getControl(), SWT.NONE);
				button.setText("Download Last Saved Project");
				button.addSelectionListener(new SelectionAdapter()
				{
					@Override
					public void widgetSelected(SelectionEvent e)
					{
						super.widgetSelected(e);
						downloadLatestProject(problemProject);
					}
				});
				// the row's earlier button, from an earlier update, is disposed with its editor
				Button old = buttons.put(cell.getElement(), button);
				if (old != null)
					old.dispose();
				detailButtonsList.add(button);
				// Disposing a button, whether from setInput or from a later update of the same
				// row, also disposes its editor through this listener, so the editor never keeps
				// positioning a dead control.
				final TableEditor editor = new TableEditor(item.getParent());
				button.addDisposeListener(new DisposeListener()
				{
					public void widgetDisposed(DisposeEvent e)
					{
						editor.dispose();
					}
				});
				// Both grab flags stretch the button to fill the whole cell.
				editor.grabHorizontal = true;
				editor.grabVertical = true;
				editor.setEditor(button, item, cell.getColumnIndex());
				editor.layout();
			}
		});

		sc.setSize(sc.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		// The content is not shrunk below 800 by 130. When the dialog is smaller, the scroll bars
		// take over instead.
		sc.setMinSize(sc.computeSize(800, 130));
		// Input is set after all columns exist, so every label provider is in place when the rows
		// are built.
		tableViewer.setInput(Store.getInstance().problemProjectList);
		composite.setRedraw(true);
		return container;
	}

	/**
	 * Makes a resizable, movable column with the given header and pixel width, and returns the
	 * viewer column so a label provider can be attached.
	 */
	private TableViewerColumn createTableViewerColumn(TableViewer viewer,
			String title, int bound, int colNumber)
	{
		final TableViewerColumn viewerColumn = new TableViewerColumn(viewer,
				SWT.NONE);
		final TableColumn column = viewerColumn.getColumn();
		column.setText(title);
		column.setWidth(bound);
		column.setResizable(true);
		column.setMoveable(true);
		return viewerColumn;
	}

	public TableViewer getTableViewer()
	{
		return tableViewer;
	}

	/**
	 * Replaces the rows. refresh(true, true) reruns update for the button column, which builds new
	 * buttons for the new rows after the old ones are gone.
	 */
	public void setInput(Collection<ProblemProject> projectProblemList)
	{
		for (Button b : detailButtonsList)
			b.dispose();
		detailButtonsList.clear();
		tableViewer.setInput(projectProblemList);
		tableViewer.refresh(true, true);
	}


	/**
	 * A Problem id is split on "_": for "7_42", componentId is "7" and problemId is "42". The part
	 * after the first "_" must equal the project's problem id. With no match, selectedProblem
	 * stays null and the split below throws. An id without "_" throws at splitedString[1].
	 */
	public void downloadLatestProject(final ProblemProject problemProject)
	{
		System.out.println("Problem list size -> "
				+ Store.getInstance().problemList.size());
		// The first match ends the loop, so when several ids share a suffix, the earliest Problem
		// in problemList is used.
		Problem selectedProblem = null;
		for (Problem problem : Store.getInstance().problemList)
		{
			// Only the second part is compared: "7_42_9" splits into "7", "42" and "9", and only
			// "42" is checked.
			String[] splitedString = problem.getId().split("_");
			System.out.println("Prob Id 1 ->"
					+ problemProject.getProblemId().toString());
			System.out.println("Prob Id 2 ->" + splitedString[1]);
			// The comparison is on text, so a project problem id of 42 matches the suffix "42" but
			// not "042".
			if (problemProject.getProblemId().toString().equals(splitedString[1]))
			{
				selectedProblem = problem;
				break;
			}
		}
		// componentId ends up in the URL path and problemId in the query map.
		final String[] idParts = selectedProblem.getId().split("_");
		final String componentId = idParts[0];
		final String problemId = idParts[1];
		final String selected;
		// open() below blocks the SWT thread until the user picks a path or cancels.
		FileDialog fileDialog = new FileDialog(parent, SWT.SAVE);
		fileDialog.setText("Download Latest Code");
		fileDialog.setFilterExtensions(new String[] { "*.zip" });
		fileDialog.setFilterNames(new String[] { "(*.zip)" });
		// The default file name is the project name, or the problem name when the project name is
		// null or empty.
		if (problemProject.getProjectName() != null
				&& !problemProject.getProjectName().equals(""))
			fileDialog.setFileName(problemProject.getProjectName());
		else
			fileDialog.setFileName(problemProject.getProblemName());
		// Returns null when the user cancels, and then nothing is downloaded.
		selected = fileDialog.open();
		if (selected == null)
			return;
		System.out.println("file selected :" + selected);
		// The download runs on a SwingWorker thread, which leaves the SWT thread free while bytes
		// arrive.
		SwingWorker<Boolean, Void> downloadWorker = new SwingWorker<Boolean, Void>()
		{
			@Override
			protected Boolean doInBackground() throws Exception
			{
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("probId", problemId);
				map.put("contentFormat", "json");
				// FileOutputStream creates or overwrites the chosen file before the request is
				// sent. A path that cannot be opened fails here and reaches done() as an
				// ExecutionException.
				BufferedOutputStream outputStream = new BufferedOutputStream(
						new FileOutputStream(selected));
				// For id "7_42" the request goes to
				// /projectComponent/downloadLatestProjectWorkspace/7 with probId=42 and
				// contentFormat=json, and the helper's boolean becomes the worker's result.
				boolean result = HTTPUtil.getWriteToStream(
						"/projectComponent/downloadLatestProjectWorkspace/"
								+ componentId, map, Store.getInstance().sessionId,
						outputStream);
				outputStream.close();
				return result;
			}

			@Override
			protected void done()
			{
				try
				{
					// get() rethrows a failure from doInBackground as an ExecutionException. In
					// that case only a stack trace is printed and no message box appears.
					final boolean result = get();
					// done() runs on the Swing thread, so the message boxes are posted to the SWT
					// display thread. Display.getCurrent() is valid inside run().
					Display.getDefault().asyncExec(new Runnable()
					{
						@Override
						public void run()
						{
							if (result)
							{

								MessageDialog.openInformation(Display
										.getCurrent().getActiveShell(), "Info",
										"Downloaded successfully");
							}
							else
							{
								MessageDialog.openError(
										Display.getCurrent().getActiveShell(),
										"Error",
										"Unable to Download,Please try again");
							}
						}
					});
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
				catch (ExecutionException e1)
				{
					e1.printStackTrace();
				}
			}
		};
		downloadWorker.execute();
	}
}
