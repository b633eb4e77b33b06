package com.ralsaro.ebox.eclipse.plugin.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;

import com.google.gson.Gson;
import com.ralsaro.ebox.eclipse.plugin.dataobject.ProjectFileMetric;
import com.ralsaro.ebox.eclipse.plugin.dataobject.ResponseHeader;
import com.ralsaro.ebox.eclipse.plugin.dataobject.Store;
import com.ralsaro.ebox.eclipse.plugin.util.HTTPUtil;

/** Jobs 21-26: what the plug-in does by itself after a login. */
public class BackgroundJobsTest {

	@Test
	public void autoSaveSavesDirtyEditors() throws Exception {
		IProject project = Ui.project("Proj21", "Main.java", CourseViewTest.JAVA_MAIN);
		IFile notes = project.getFile("notes.txt");
		if (!notes.exists()) notes.create(new java.io.ByteArrayInputStream("a".getBytes()), true, null);
		Ui.login("student1", "pass1");
		IEditorPart editor = IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), notes);
		IDocument document = ((ITextEditor) editor).getDocumentProvider().getDocument(editor.getEditorInput());
		document.set("edited");
		assertTrue(editor.isDirty());
		Ui.waitUntil("the editor saved", 45000, () -> !editor.isDirty());
		assertEquals("edited", new String(Files.readAllBytes(notes.getLocation().toFile().toPath())));
	}

	/** Maps Main.java of a new project to Sum of Two of Secret Quiz by a manual save; waits for the first autosave pass. */
	static File mapProject(String name, String user, String password) throws Exception {
		IProject project = Ui.project(name, "Main.java", CourseViewTest.JAVA_MAIN);
		CourseView view = Ui.openSession(user, password, "Java Lab", "Secret Quiz", "open123");
		Ui.choose(view, "Sum of Two", "Java");
		Ui.save(view, name);
		long mapped = System.currentTimeMillis();
		Ui.waitUntil("an autosave pass", 20000, () -> Store.getInstance().lastAutosaveTime > mapped);
		return project.getFile("src/Main.java").getLocation().toFile();
	}

	@Test
	public void changedProjectIsUploadedWithItsMetrics() throws Exception {
		File main = mapProject("Proj22", "student2", "pass2");
		String code = "x".repeat(777);
		long end = System.currentTimeMillis() + 90000;
		while (!Ui.workspace("6", "101").get("metricString").getAsString().contains("Main.java^777^")) {
			assertTrue("no autosave with the metrics of the change", System.currentTimeMillis() < end);
			Files.write(main.toPath(), code.getBytes());
			Ui.pause(6000);
		}
		assertEquals("1", Ui.workspace("6", "101").get("saveType").getAsString());
	}

	@Test
	public void fileMetricsAreRecordedAndSentWithTheNextSave() throws Exception {
		File main = mapProject("Proj23", "student2", "pass2");
		Ui.waitUntil("a recorded metric", 30000, () -> metrics(main) != null);
		ProjectFileMetric metric = metrics(main).get(0);
		assertEquals(main.length(), metric.getCodeLength());
		assertEquals(main.lastModified(), metric.getLastModified());
		Ui.save(Ui.courseView(), "Proj23");
		String sent = Ui.workspace("6", "101").get("metricString").getAsString();
		assertTrue(sent, sent.contains(main.getAbsolutePath() + "^" + main.length() + "^" + metric.getRecordedTime() + "#"));
	}

	@SuppressWarnings("unchecked")
	static List<ProjectFileMetric> metrics(File file) {
		Map<String, Object> projects = Store.getInstance().pluginMetricDataMap;
		Map<String, Object> files = projects == null ? null : (Map<String, Object>) projects.get(file.getParentFile().getParent());
		return files == null ? null : (List<ProjectFileMetric>) files.get(file.getAbsolutePath());
	}

	@Test
	public void runLaunchUploadsTheProject() throws Exception {
		mapProject("Proj24", "student2", "pass2");
		ILaunchManager launches = DebugPlugin.getDefault().getLaunchManager();
		Launch launch = new Launch(null, ILaunchManager.RUN_MODE, null);
		launches.addLaunch(launch);
		launches.removeLaunch(launch);
		assertEquals("4", Ui.workspace("6", "101").get("saveType").getAsString());
		assertEquals("Proj24", Ui.workspace("6", "101").get("projectName").getAsString());
	}

	@Test
	public void keepAliveReachesTheServer() throws Exception {
		Ui.login("student1", "pass1");
		Ui.pause(2000);
		String reply = HTTPUtil.post("/projectComponent/livePlugin/", new HashMap<String, String>(), Store.getInstance().sessionId);
		ResponseHeader header = new Gson().fromJson(reply, ResponseHeader.class);
		assertEquals("success", header.getResult());
		assertTrue(header.getMessage(), Integer.parseInt(header.getMessage().replace("keep-alive ", "")) >= 2);
	}

	@Test
	public void remainingTimeNotifierAlertsAtTheThreshold() throws Exception {
		IProject noSource = org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().getProject("NoSrc26");
		if (!noSource.exists()) noSource.create(null);
		noSource.open(null);
		CourseView view = Ui.openSession("student2", "pass2", "Java Lab", "Practice");
		Ui.choose(view, "Sum of Two", "Java");
		Ui.project = "NoSrc26";
		Ui.press(view.saveButton);
		Ui.waitForMessage("Warning: This project doesn't have a valid source code");
		Ui.select(view.sessionCombo, "Short Quiz");
		Ui.waitForMessage("Info: " + Store.getInstance().remainingTimeAlertMsg);
		Ui.waitForMessage("Warning: Any one of your project doesn't have a valid source code");
		Ui.waitForMessage("Warning: Please save all your projects manually");
		Ui.waitUntil("remaining time label", 20000, () -> view.showRemainingTimeVal.getText().startsWith("0 hours"));
		assertTrue(view.showRemainingTimeVal.getText(), view.showRemainingTimeVal.getText().matches("0 hours [45] min \\d+ sec "));
	}

	@Test
	public void laterSessionChoicesAndLoginsEndTheEarlierLoops() throws Exception {
		// a new Store replaces the earlier tests' login; their loops end at their next pass, which the
		// new Store's default intervals may put up to two minutes away
		Ui.openView();
		Ui.waitUntil("the earlier loops to end", 150000, () -> loops("notifyRemainingTime", "startAutoSave", "storeProjectMetric") == 0);
		CourseView view = Ui.openSession("student2", "pass2", "Java Lab", "Practice");
		for (String session : Arrays.asList("Graded Test", "Practice", "Graded Test")) {
			Ui.select(view.sessionCombo, session);
			Ui.waitUntil("problems", 30000, () -> view.problemCombo.getItemCount() > 0);
		}
		Ui.pause(8000);
		assertEquals(1, loops("notifyRemainingTime"));
		// the view closed and opened again, and a new login without a logout
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		page.hideView(page.findView(EboxView.ID));
		page.showView(EboxView.ID);
		Ui.typeLogin("student2", "pass2");
		Ui.waitUntil("course list", 30000, () -> Ui.courseView() != null && Ui.courseView().courseCombo.getItemCount() > 0);
		Ui.pause(15000);
		assertEquals(1, loops("startAutoSave"));
		assertEquals(1, loops("storeProjectMetric"));
	}

	/** The threads in a frame of one of these methods of the plug-in, or of a class declared in one. */
	static long loops(String... methods) {
		List<String> names = Arrays.asList(methods);
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame -> {
			if (!frame.getClassName().startsWith("com.ralsaro.ebox.eclipse.plugin.")) return false;
			try {
				for (Class<?> c = Class.forName(frame.getClassName()); c != null; c = c.getEnclosingClass())
					if (c.getEnclosingMethod() != null && names.contains(c.getEnclosingMethod().getName())) return true;
			} catch (ClassNotFoundException e) {
				// a frame of a generated class: its method name tells
			}
			return names.contains(frame.getMethodName());
		})).count();
	}
}
