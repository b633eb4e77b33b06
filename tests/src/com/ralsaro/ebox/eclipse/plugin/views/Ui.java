package com.ralsaro.ebox.eclipse.plugin.views;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.swing.JEditorPane;
import javax.swing.SwingWorker;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralsaro.ebox.eclipse.plugin.dataobject.Store;
import com.ralsaro.ebox.eclipse.plugin.util.HTTPUtil;

/**
 * Test helper: drives the view's widgets as a user would, and answers the dialogs the plug-in opens
 * (a timer that also runs inside their modal loops), recording each message as "Title: text".
 */
final class Ui {

	static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	static final Deque<String> secretCodes = new ArrayDeque<String>();
	static String project;
	static List<String> previewRows = new ArrayList<String>();
	static java.io.File previewDownload;

	private static final Runnable answerer = new Runnable() {
		public void run() {
			display().timerExec(100, this);
			for (Shell shell : display().getShells()) {
				if (!shell.isDisposed() && shell.isVisible() && shell.getData("answered") == null) answer(shell);
			}
		}
	};

	static {
		display().timerExec(100, answerer);
		waitUntil("the learning-server stand-in", 60000, () -> {
			try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 443)) {
				return true;
			} catch (java.io.IOException e) {
				return false;
			}
		});
		// Each login starts loops that keep a SwingWorker thread, and SwingWorker has ten; a replaced
		// login's keep-alive loop ends only after its 5-minute sleep, and these tests log in many times
		// in one IDE, so they give SwingWorker a pool without that bound.
		try {
			Class<?> appContext = Class.forName("sun.awt.AppContext", true, null);
			Object context = appContext.getMethod("getAppContext").invoke(null);
			appContext.getMethod("put", Object.class, Object.class).invoke(context, SwingWorker.class, Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "SwingWorker");
				t.setDaemon(true);
				return t;
			}));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	private static void answer(Shell shell) {
		List<String> labels = new ArrayList<String>();
		for (Label l : find(shell, Label.class)) if (!l.getText().isEmpty()) labels.add(l.getText());
		String text = String.join(" ", labels);
		String title = shell.getText();
		boolean message = Arrays.asList("Info", "Error", "Warning", "Confirm").contains(title);
		if (!message && !text.startsWith("Enter Secret Code") && !text.startsWith("Please choose the project")
				&& !text.startsWith("Please review your recently saved solution")) return;
		// marked first: what a button starts may open a nested loop, where this runs again
		shell.setData("answered", true);
		String answer = "OK";
		if (message) {
			messages.add(title + ": " + text);
		} else if (text.startsWith("Enter Secret Code")) {
			if (secretCodes.isEmpty()) {
				answer = "Cancel";
			} else {
				Text code = find(shell, Text.class).get(0);
				// OK with the focus still in the box, as Enter presses it
				code.setText(secretCodes.poll());
			}
		} else if (text.startsWith("Please choose the project")) {
			messages.add("Choose: " + text);
			if (project == null) answer = "Cancel";
			else select(find(shell, Combo.class).get(0), project);
		} else {
			for (TableItem row : find(shell, Table.class).get(0).getItems()) previewRows.add(row.getText(0) + "|" + row.getText(1));
			if (previewDownload != null) {
				typeIntoFileDialog("Download Latest Code", previewDownload);
				press(button(shell, "Download Last Saved Project"));
			}
		}
		press(button(shell, answer));
	}

	/** Runs the event loop until the condition holds; fails after the time given. */
	static void waitUntil(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; messages: " + messages);
			pause(20);
		}
	}

	static void pause(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (!display().readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	static String waitForMessage(String start) {
		waitUntil("message " + start, 30000, () -> message(start) != null);
		return message(start);
	}

	static String message(String start) {
		synchronized (messages) {
			for (String m : messages) if (m.startsWith(start)) return m;
		}
		return null;
	}

	static <T extends Control> List<T> find(Control root, Class<T> type) {
		List<T> out = new ArrayList<T>();
		if (type.isInstance(root)) out.add(type.cast(root));
		if (root instanceof Composite) for (Control c : ((Composite) root).getChildren()) out.addAll(find(c, type));
		return out;
	}

	static Button button(Control root, String text) {
		for (Button b : find(root, Button.class)) if (text.equals(b.getText())) return b;
		fail("no button " + text);
		return null;
	}

	static void press(Button b) {
		assertTrue(b.getText() + " enabled", b.isEnabled());
		b.notifyListeners(SWT.Selection, new Event());
	}

	static void select(Combo combo, String item) {
		int index = Arrays.asList(combo.getItems()).indexOf(item);
		assertTrue(item + " in " + Arrays.toString(combo.getItems()), index >= 0);
		combo.select(index);
		combo.notifyListeners(SWT.Selection, new Event());
	}

	static Shell shell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	/** Opens the view afresh on a new Store, as after starting the IDE. */
	static EboxView openView() throws Exception {
		// on the AWT thread: it may itself wait for this one (the views' SwingWorkers call syncExec)
		for (Frame f : Frame.getFrames()) java.awt.EventQueue.invokeLater(f::dispose);
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IViewPart old = page.findView(EboxView.ID);
		if (old != null) page.hideView(old);
		Store.resetInstance();
		messages.clear();
		previewRows.clear();
		previewDownload = null;
		secretCodes.clear();
		return (EboxView) page.showView(EboxView.ID);
	}

	static CourseView courseView() {
		List<CourseView> views = find(shell(), CourseView.class);
		return views.isEmpty() ? null : views.get(0);
	}

	/** Types the credentials into the login panel and presses Login. */
	static void typeLogin(String user, String secret) {
		Button login = button(shell(), "Login");
		List<Text> texts = find(login.getParent(), Text.class);
		texts.get(0).setText(user);
		texts.get(1).setText(secret);
		press(login);
	}

	static CourseView login(String user, String password) throws Exception {
		openView();
		typeLogin(user, password);
		waitUntil("course list", 30000, () -> courseView() != null && courseView().courseCombo.getItemCount() > 0);
		return courseView();
	}

	/** Logs in and opens a session of a course, answering its dialogs, until its problems are listed. */
	static CourseView openSession(String user, String password, String course, String session, String... codes) throws Exception {
		CourseView view = login(user, password);
		secretCodes.addAll(Arrays.asList(codes));
		select(view.courseCombo, course);
		waitUntil("sessions", 20000, () -> Arrays.asList(view.sessionCombo.getItems()).contains(session));
		select(view.sessionCombo, session);
		waitUntil("problems", 30000, () -> view.problemCombo.getItemCount() > 0);
		return view;
	}

	/** Presses Save Project, choosing the project where asked, and waits for the server's saved message. */
	static String save(CourseView view, String projectName) {
		messages.removeIf(m -> m.startsWith("Info: Project saved successfully"));
		project = projectName;
		press(view.saveButton);
		return waitForMessage("Info: Project saved successfully");
	}

	/** Chooses problem and language; waits for the code-template check the language starts. */
	static void choose(CourseView view, String problem, String language) {
		select(view.problemCombo, problem);
		select(view.languageCombo, language);
		pause(500);
	}

	/**
	 * Answers the next native file dialog with this title by typing the path into it: SWT cannot reach a
	 * native dialog, so xdotool types as a user would.
	 */
	static void typeIntoFileDialog(String title, java.io.File file) {
		new Thread(() -> {
			try {
				new ProcessBuilder("timeout", "60", "xdotool", "search", "--sync", "--name", "^" + title + "$", "windowfocus", "--sync", "sleep", "1",
						"key", "--clearmodifiers", "ctrl+a", "type", "--delay", "30", file.getPath()).inheritIO().start().waitFor();
				Thread.sleep(500);
				new ProcessBuilder("xdotool", "key", "Return").inheritIO().start().waitFor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}

	/**
	 * Gives the workbench window the focus, as a click does under a window manager: some dialogs of the
	 * plug-in take the active shell as their parent, and Xvfb has no window manager to make one active.
	 */
	static void activate() throws Exception {
		new ProcessBuilder("xdotool", "search", "--name", "^" + shell().getText(), "windowfocus").inheritIO().start().waitFor();
		waitUntil("an active shell", 10000, () -> display().getActiveShell() != null);
	}

	/** A workspace project with src/javaFile. */
	static IProject project(String name, String javaFile, String code) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.exists()) project.create(null);
		project.open(null);
		IFolder src = project.getFolder("src");
		if (!src.exists()) src.create(true, true, null);
		IFile file = src.getFile(javaFile);
		if (file.exists()) file.setContents(new ByteArrayInputStream(code.getBytes()), true, false, null);
		else file.create(new ByteArrayInputStream(code.getBytes()), true, null);
		return project;
	}

	/** The text of the HTML window with this title, once it shows. */
	static String html(String title) {
		waitUntil("window " + title, 30000, () -> frame(title) != null);
		JEditorPane pane = (JEditorPane) find(frame(title), JEditorPane.class);
		return pane.getText();
	}

	static Frame frame(String title) {
		for (Frame f : Frame.getFrames()) if (f.isVisible() && title.equals(f.getTitle())) return f;
		return null;
	}

	static java.awt.Component find(java.awt.Container c, Class<?> type) {
		for (java.awt.Component child : c.getComponents()) {
			if (type.isInstance(child)) return child;
			if (child instanceof java.awt.Container) {
				java.awt.Component found = find((java.awt.Container) child, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** What the learning server now holds for the last save of a problem, read with the plug-in's own call. */
	static JsonObject workspace(String componentId, String problemId) throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("probId", problemId);
		map.put("contentFormat", "json");
		String response = HTTPUtil.get("/projectComponent/hasProjectWorkspace/" + componentId, map, Store.getInstance().sessionId);
		return new Gson().fromJson(response, JsonObject.class);
	}
}
