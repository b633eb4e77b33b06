/*
 * Shows a collection of submissions in an SWT table inside a scrolled composite and lets the user
 * open each submission's project as HTML. A JFace ArrayContentProvider turns each element of the
 * input into one row, and one label provider per column reads a field of that Submission. The
 * status column also picks a background colour, and the last column places a Details button over
 * its cell through a TableEditor. Every button is recorded in a list that setInput disposes before
 * showing new input. Pressing a button calls viewProject, which fetches the project's HTML in a
 * background SwingWorker, rewrites some tags into spans and hands the result to HTMLViewer.
 */
package com.ralsaro.ebox.eclipse.plugin.views;

import com.ralsaro.ebox.eclipse.plugin.dataobject.Store;
import com.ralsaro.ebox.eclipse.plugin.dataobject.Submission;
import com.ralsaro.ebox.eclipse.plugin.util.HTTPUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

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
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class MySubmissionTable  {
	
	TableViewer tableViewer;
	/**
	 * Gets one button for each update of a Details cell and is emptied only in setInput, which
	 * disposes every button in it before the viewer rebuilds its rows.
	 */
	List<Button> detailButtonsList = new ArrayList<Button>();
	public ScrolledComposite sc;
	
	public MySubmissionTable(Composite composite, Collection<Submission> submissions) {
		sc = new ScrolledComposite(composite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);		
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
		tableViewer.setInput(submissions);
		
		System.out.println(table.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
		// Sizes the table from its preferred size under width and height hints of 800 and 130.
		table.setSize(table.computeSize(800, 130, true));
		TableViewerColumn col = createTableViewerColumn(tableViewer, "Att. Number", 100, 0);
		col.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Submission s = (Submission) element;
				return s.getAttemptNumber().toString();
			}
		});
		col = createTableViewerColumn(tableViewer, "Sub. Number", 100, 0);
		col.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Submission s = (Submission) element;
				return s.getSubmissionNumber();
			}
		});
		col = createTableViewerColumn(tableViewer, "Problem Name", 150, 0);
		col.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Submission s = (Submission) element;
				return s.getProblemName();
			}
		});
		col = createTableViewerColumn(tableViewer, "Language", 80, 0);
		col.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Submission s = (Submission) element;
				return s.getLanguage();
			}
		});
		col = createTableViewerColumn(tableViewer, "Received Time", 100, 0);
		col.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Submission s = (Submission) element;
				return s.getReceivedTime();
			}
		});
		col = createTableViewerColumn(tableViewer, "Status", 130, 0);
		col.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Submission s = (Submission) element;
				return s.getStatus();
			}
			// The colour is chosen by an exact, case-sensitive match on the status text, and
			// several statuses share one colour. Any other status, including null, gets white
			// (255, 255, 255). For example, "accepted" in lower case is white, not the colour for
			// "Accepted".
			public Color getBackground(Object element) {
				Submission s = (Submission) element;
				if ("Accepted".equals(s.getStatus()))
					return new Color(Display.getDefault(), 5, 168, 5);
				if ("Accepted-PE".equals(s.getStatus()))
					return new Color(Display.getDefault(), 244, 157, 44);
				if ("Compile Time Error".equals(s.getStatus()))
					return new Color(Display.getDefault(), 244, 157, 44);
				if ("Wrong Answer".equals(s.getStatus()))
					return new Color(Display.getDefault(), 206, 37, 37);
				if ("Runtime Error".equals(s.getStatus()))
					return new Color(Display.getDefault(), 244, 157, 44);
				if ("Time Limit Exceeded".equals(s.getStatus()))
					return new Color(Display.getDefault(), 0, 0, 255);
				if ("Memory Limit Exceeded".equals(s.getStatus()))
					return new Color(Display.getDefault(), 0, 0, 255);
				if ("Internal Error".equals(s.getStatus()))
					return new Color(Display.getDefault(), 244, 157, 44);
				if ("Evaluating".equals(s.getStatus()))
					return new Color(Display.getDefault(), 255, 157, 0);
				if ("Reqmts Mismatch".equals(s.getStatus()))
					return new Color(Display.getDefault(), 244, 157, 44);
				if ("Invalid Function".equals(s.getStatus()))
					return new Color(Display.getDefault(), 206, 37, 37);
				return new Color(Display.getDefault(), 255, 255, 255);
			}
		});
		
		col = createTableViewerColumn(tableViewer, "Score", 50, 0);
		col.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Submission s = (Submission) element;
				// A missing score gives an empty cell instead of a NullPointerException from
				// toString.
				if(s.getScore() == null){
					return "";
				} else {
					return s.getScore().toString();
				}
			}
		});
		
		col = createTableViewerColumn(tableViewer, "View Project", 100, 0);
		col.setLabelProvider(new ColumnLabelProvider() {
			// Keyed by the row's Submission through its equals and hashCode, so each row has at
			// most one current button, and equal submissions share one entry.
			Map<Object, Button> buttons = new HashMap<Object, Button>();
			// Overridden to place a Button over the cell through a TableEditor instead of text. A
			// new button is made each time the cell is updated, including on every refresh, and
			// the row's earlier button is disposed with its editor.
			public void update(ViewerCell cell) {
				TableItem  item = (TableItem)cell.getItem();
                final Submission sub = (Submission)cell.getElement();                
                // The button's parent is the table itself, since the TableEditor can only position
                // a child of the table over a cell.
                Button button = new Button((Composite)cell.getViewerRow().getControl(), SWT.NONE);
                button.setText("Details");
                button.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						super.widgetSelected(e);
						// sub is captured per cell, so each button opens the submission of its own
						// row.
						viewProject(sub);
					}
				});
                Button old = buttons.put(cell.getElement(), button);
                if (old != null) old.dispose();
                // Recording the button lets setInput dispose it even after the viewer has dropped
                // the row.
                detailButtonsList.add(button);
                final TableEditor editor = new TableEditor(item.getParent());
                // Disposing the button also disposes its editor, so an editor never outlives its
                // button, whether the button is replaced through the map or disposed in setInput.
                button.addDisposeListener(new DisposeListener() {
                	public void widgetDisposed(DisposeEvent e) {
                		editor.dispose();
                	}
                });
                // Both grab flags make the button fill the whole cell instead of keeping its own
                // preferred size.
                editor.grabHorizontal = true;
                editor.grabVertical = true;
                editor.setEditor(button, item, cell.getColumnIndex());
                editor.layout();
			}
		});
		sc.setSize(sc.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		// With expand set on both axes, the content is kept at least 800 by 130, and scroll bars
		// appear when the composite is smaller than that.
		sc.setMinSize(sc.computeSize(800, 130));
		composite.setRedraw(true);
	}
	/**
	 * Makes a column with the given title and a width of bound pixels. The user can resize it and
	 * drag it to a new position, and columns are laid out in the order they are created.
	 */
	private TableViewerColumn createTableViewerColumn(TableViewer viewer, String title, int bound,
			int colNumber) {
		final TableViewerColumn viewerColumn = new TableViewerColumn(viewer,
				SWT.NONE);
		final TableColumn column = viewerColumn.getColumn();
		column.setText(title);
		column.setWidth(bound);
		column.setResizable(true);
		column.setMoveable(true);
		return viewerColumn;
	}
	
	public TableViewer getTableViewer() {
		return tableViewer;
	}	
	/**
	 * Disposes the old buttons first, so their editors go with them and none stays over a cell for
	 * a row that no longer exists. The viewer is then given the new input, and the full refresh
	 * with label updates calls update on the Details column again, which makes a fresh button for
	 * each row.
	 */
	public void setInput(Collection<Submission> submissions) {
		for (Button b : detailButtonsList) {
			b.dispose();
		}		
		detailButtonsList.clear();
		tableViewer.setInput(submissions);
		tableViewer.refresh(true, true);
	}	
	/**
	 * The HTTP request runs off the calling thread. done is called on the Swing event thread, not
	 * on the SWT display thread.
	 */
	public void viewProject(final Submission submission) {
		SwingWorker<String, Void> htmlWorker = new SwingWorker<String, Void>() {
			@Override
			protected String doInBackground() throws Exception {
				HashMap<String, String> map = new HashMap<String, String>();
				// The submission id is sent as the subid parameter, with the session id held in
				// Store.
				map.put("subid", submission.getId().toString());
				String response = HTTPUtil.get("/projectComponent/showProjectHTML", map, Store.getInstance().sessionId);
				// replaceAll takes a regular expression, but none of these patterns uses a special
				// regex character, so each one matches its literal text. The del, ins and optional
				// tags become spans, and the inline style keeps a deletion shown with a line
				// through it.
				response = response.replaceAll("<del style=\"background:#ffe6e6;\">", "<span style=\"background:#ffe6e6;text-decoration: line-through;\">");
				response = response.replaceAll("</del>", "</span>");
				response = response.replaceAll("<ins style=\"background:#e6ffe6;\">", "<span style=\"background:#e6ffe6;\">");
				response = response.replaceAll("</ins>", "</span>");
				response = response.replaceAll("<optional>", "<span>");
				response = response.replaceAll("</optional>", "</span>");
				return response;
			}
			@Override
			protected void done() {
				try {
					// get rethrows any exception from doInBackground, such as a failed request,
					// wrapped in an ExecutionException. That exception is only printed here, so no
					// viewer opens.
					String response = get();
					HTMLViewer htmlViewer = new HTMLViewer();
					System.out.println("My Response -> " + response);
					htmlViewer.displayHtml(response, "Project Details");
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}};
			htmlWorker.execute();
	}
}
