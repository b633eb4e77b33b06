/*
 * Drives the course view end to end through the Ui helper, as a user would. Each test logs in on a
 * freshly opened view, then picks a course, session, problem and language through the combos and
 * presses the view's buttons. It then checks widget state, the "Title: text" messages that Ui
 * records from dialogs, files written to the workspace or temp folder, and what the server reports
 * through Ui.workspace. The tests share Ui's static fields (messages, secretCodes, project,
 * previewRows, previewDownload), so each one sets how the next dialog should be answered before it
 * presses the button that opens that dialog.
 */
package com.ralsaro.ebox.eclipse.plugin.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.ralsaro.ebox.eclipse.plugin.dataobject.Store;

/** Jobs 4-19: what the course view does from its combos and buttons, against the learning-server stand-in. */
public class CourseViewTest {

	/**
	 * Source text for src/Main.java in several test projects; keeping it in one constant lets
	 * downloadProjectRestoresTheLastSave compare the restored file with exactly the text that was
	 * saved.
	 */
	static final String JAVA_MAIN = "public class Main { public static void main(String[] a) { System.out.println(1); } }";

	/**
	 * The guidelines button stays disabled until a course is chosen. Logout is enabled for the
	 * first course but disabled once the second course, which has a single session, is chosen.
	 */
	@Test
	public void courseListsItsSessions() throws Exception {
		CourseView view = Ui.login("student1", "pass1");
		assertFalse(view.guideLinesButton.isEnabled());
		Ui.select(view.courseCombo, "Java Lab");
		// Sessions arrive asynchronously, so the test polls the combo; the count 5 must match the
		// five names asserted next if the server's list changes.
		Ui.waitUntil("sessions", 20000, () -> view.sessionCombo.getItemCount() == 5);
		assertEquals(Arrays.asList("Practice", "Secret Quiz", "Campus Only", "Graded Test", "Short Quiz"), Arrays.asList(view.sessionCombo.getItems()));
		assertTrue(view.guideLinesButton.isEnabled());
		assertTrue(view.logoutButton.isEnabled());
		Ui.select(view.courseCombo, "Hiring Drive");
		Ui.waitUntil("sessions", 20000, () -> view.sessionCombo.getItemCount() == 1);
		assertFalse(view.logoutButton.isEnabled());
	}

	/**
	 * The temp file name carries nanoTime so that repeated runs never reuse a file.
	 */
	@Test
	public void guidelinesAreSavedWhereChosen() throws Exception {
		CourseView view = Ui.login("student1", "pass1");
		Ui.select(view.courseCombo, "Java Lab");
		File pdf = new File(System.getProperty("java.io.tmpdir"), "guidelines-" + System.nanoTime() + ".pdf");
		// Armed before the press because the native save dialog blocks the UI thread; another
		// thread answers it by typing this path.
		Ui.typeIntoFileDialog("Guidelines", pdf);
		Ui.press(view.guideLinesButton);
		Ui.waitForMessage("Info: Guidelines downloaded successfully");
		// Reading the bytes and expecting the PDF header means an empty or error body fails here,
		// not just a missing file.
		assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));
	}

	/**
	 * "Campus Only" is refused by its address check. For "Secret Quiz", the two queued codes
	 * answer two secret-code prompts in order: the first is reported invalid and the second opens
	 * the session.
	 */
	@Test
	public void sessionChecksAddressAndSecretCode() throws Exception {
		CourseView view = Ui.login("student1", "pass1");
		Ui.select(view.courseCombo, "Java Lab");
		Ui.waitUntil("sessions", 20000, () -> view.sessionCombo.getItemCount() == 5);
		Ui.select(view.sessionCombo, "Campus Only");
		Ui.waitForMessage("Info: Assessment is not accessible from certain locations");
		// Queued before the selection, since the prompts open while the selection is being handled
		// and Ui polls one code per prompt.
		Ui.secretCodes.addAll(Arrays.asList("wrong", "open123"));
		Ui.select(view.sessionCombo, "Secret Quiz");
		Ui.waitUntil("problems", 30000, () -> view.problemCombo.getItemCount() == 2);
		// Passing the recorded messages as the assertion text shows every dialog seen if the check
		// fails.
		assertTrue(Ui.messages.toString(), Ui.message("Confirm: Selected session is not yet started") != null);
		assertTrue(Ui.messages.toString(), Ui.message("Info: Invalid secret code") != null);
		// An empty queue shows that both codes were consumed by prompts.
		assertTrue(Ui.secretCodes.isEmpty());
		assertTrue(view.submitProject.isEnabled() && view.finishSessionButton.isEnabled() && view.getRemainingTimeButton.isEnabled());
	}

	/**
	 * The language, validate and coding-standard widgets are refilled per problem: "Sum of Two"
	 * offers three languages, a validation check and one standard, while "Reverse String" turns
	 * validation off.
	 */
	@Test
	public void problemListsLanguagesAndChecks() throws Exception {
		CourseView view = Ui.openSession("student1", "pass1", "Java Lab", "Practice");
		Ui.select(view.problemCombo, "Sum of Two");
		assertEquals(Arrays.asList("Java", "C", "Python"), Arrays.asList(view.languageCombo.getItems()));
		assertTrue(view.validateButton.isEnabled());
		assertEquals(Arrays.asList("Line Length"), Arrays.asList(view.codingStandardCombo.getItems()));
		assertTrue(view.codingStandardCombo.isEnabled());
		Ui.select(view.problemCombo, "Reverse String");
		assertFalse(view.validateButton.isEnabled());
	}

	/**
	 * In "Graded Test", C for "Sum of Two" has no Eclipse template, so the view asks for a project
	 * but still enables Download Code Template. Java for "Reverse String" imports a project named
	 * ReverseString.
	 */
	@Test
	public void languageImportsEclipseTemplateOrAsksForAProject() throws Exception {
		CourseView view = Ui.openSession("student1", "pass1", "Java Lab", "Graded Test");
		Ui.choose(view, "Sum of Two", "C");
		assertTrue(view.downloadCodeTemplateButton.isEnabled());
		Ui.waitForMessage("Info: Please create a Project in Eclipse");
		Ui.choose(view, "Reverse String", "Java");
		Ui.waitForMessage("Info: The code skeleton is now imported");
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("ReverseString");
		Ui.waitUntil("imported project", 20000, () -> project.isOpen() && project.getFile("src/ReverseString.java").exists());
		// the extracted template removed, its zip left: the template is fetched again, and the edited project kept
		File extracted = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), Store.getInstance().problemList.get(1).getId());
		org.apache.commons.io.FileUtils.deleteDirectory(extracted);
		// Rewrites the imported source so the test can check that choosing the language again
		// re-extracts the template without overwriting the edited project.
		Ui.project("ReverseString", "ReverseString.java", "// edited");
		Ui.choose(view, "Reverse String", "Java");
		Ui.waitUntil("the template extracted again", 20000, () -> new File(extracted, "ReverseString").exists());
		assertEquals("// edited", new String(Files.readAllBytes(project.getFile("src/ReverseString.java").getLocation().toFile().toPath())));
		// Unlike C for "Sum of Two", C for "Reverse String" leaves the template button disabled,
		// so its state depends on both problem and language.
		Ui.choose(view, "Reverse String", "C");
		assertFalse(view.downloadCodeTemplateButton.isEnabled());
		// each language's template checked apart: Java after C is imported, and C after Java, in a new login, is not
		Ui.messages.clear();
		Ui.choose(view, "Sum of Two", "Java");
		Ui.waitForMessage("Info: The code skeleton is now imported");
		// A new openSession resets the Store and the messages, so the prompt seen here comes from
		// the new login, not from the Java import above.
		Ui.choose(Ui.openSession("student1", "pass1", "Java Lab", "Graded Test"), "Sum of Two", "C");
		Ui.waitForMessage("Info: Please create a Project in Eclipse");
	}

	/**
	 * With a C template available, the download button saves a zip to the chosen path. After the
	 * Java project ReverseString is imported, the same button warns instead of saving.
	 */
	@Test
	public void downloadCodeTemplateSavesAZipOrWarnsWhenImported() throws Exception {
		CourseView view = Ui.openSession("student1", "pass1", "Java Lab", "Graded Test");
		Ui.choose(view, "Sum of Two", "C");
		Ui.waitForMessage("Info: Please create a Project in Eclipse");
		File zip = new File(System.getProperty("java.io.tmpdir"), "template-" + System.nanoTime() + ".zip");
		Ui.typeIntoFileDialog("Save Code Template", zip);
		Ui.press(view.downloadCodeTemplateButton);
		Ui.waitForMessage("Info: Code Template downloaded successfully");
		try (ZipFile z = new ZipFile(zip)) {
			// The entry path comes from the server's template for this problem and language.
			assertTrue(z.getEntry("sum_c/main.c") != null);
		}
		Ui.choose(view, "Reverse String", "Java");
		Ui.waitForMessage("Info: The code skeleton is now imported");
		Ui.waitUntil("imported project", 20000, () -> ResourcesPlugin.getWorkspace().getRoot().getProject("ReverseString").isOpen());
		Ui.press(view.downloadCodeTemplateButton);
		Ui.waitForMessage("Warning: Project already exist in the workspace");
	}

	/**
	 * Setting Ui.project makes Ui pick Proj10 in the project chooser that View Problem opens. The
	 * view then shows the problem text and records the choice both in the Store and on the server
	 * with saveType "1".
	 */
	@Test
	public void viewProblemShowsItAndRemembersTheProject() throws Exception {
		IProject project = Ui.project("Proj10", "Main.java", JAVA_MAIN);
		CourseView view = Ui.openSession("student1", "pass1", "Java Lab", "Practice");
		Ui.choose(view, "Sum of Two", "Java");
		Ui.project = "Proj10";
		Ui.press(view.viewProblem);
		assertTrue(Ui.html("View Problem").contains("Read two integers and print their sum"));
		// The map key joins the component and problem ids that Ui.workspace queries next, "5" and
		// "101"; the value is the project's OS path.
		assertEquals(project.getLocation().toOSString(), Store.getInstance().problemProjectMap.get("5_101"));
		JsonObject saved = Ui.workspace("5", "101");
		assertEquals("Proj10", saved.get("projectName").getAsString());
		assertEquals("1", saved.get("saveType").getAsString());
	}

	/**
	 * NoSrc11 has no src folder, so saving it warns and the server keeps hasCode false. Proj11 has
	 * src/Main.java and saves with saveType 2 under "Sum of Two".
	 */
	@Test
	public void saveUploadsOnlyProjectsWithSource() throws Exception {
		IProject noSource = ResourcesPlugin.getWorkspace().getRoot().getProject("NoSrc11");
		// Created only when absent, because workspace projects persist from one test to the next.
		if (!noSource.exists()) noSource.create(null);
		noSource.open(null);
		Ui.project("Proj11", "Main.java", JAVA_MAIN);
		CourseView view = Ui.openSession("student1", "pass1", "Java Lab", "Practice");
		Ui.choose(view, "Reverse String", "Java");
		Ui.project = "NoSrc11";
		Ui.press(view.saveButton);
		Ui.waitForMessage("Warning: This project doesn't have a valid source code");
		assertFalse(Ui.workspace("5", "102").get("hasCode").getAsBoolean());
		Ui.choose(view, "Sum of Two", "Java");
		assertTrue(Ui.save(view, "Proj11").contains("saveType 2"));
		assertEquals("Proj11", Ui.workspace("5", "101").get("projectName").getAsString());
	}

	/**
	 * Validating reports the found source file in its HTML window and also records Proj12 as the
	 * project saved for "Sum of Two".
	 */
	@Test
	public void validateShowsTheCheckOfTheSavedProject() throws Exception {
		Ui.project("Proj12", "SumOfTwo.java", "public class SumOfTwo {}");
		CourseView view = Ui.openSession("student1", "pass1", "Java Lab", "Practice");
		Ui.choose(view, "Sum of Two", "Java");
		Ui.project = "Proj12";
		Ui.press(view.validateButton);
		String html = Ui.html("Validate");
		assertTrue(html, html.contains("SumOfTwo.java") && html.contains("found"));
		assertEquals("Proj12", Ui.workspace("5", "101").get("projectName").getAsString());
	}

	/**
	 * The 120 repeated characters make one long source line. After a save, choosing the "Line
	 * Length" standard opens a report that names the file.
	 */
	@Test
	public void codingStandardReportOpens() throws Exception {
		Ui.project("Proj13", "SumOfTwo.java", "public class SumOfTwo { String s = \"" + "x".repeat(120) + "\"; }");
		CourseView view = Ui.openSession("student1", "pass1", "Java Lab", "Practice");
		Ui.choose(view, "Sum of Two", "Java");
		Ui.save(view, "Proj13");
		Ui.select(view.codingStandardCombo, "Line Length");
		String html = Ui.html("Line Length Coding Standard");
		assertTrue(html, html.contains("SumOfTwo.java"));
		// laid out as it opens, not left blank until it is resized
		Ui.waitUntil("the report laid out", 5000, () -> Ui.find(Ui.frame("Line Length Coding Standard"), javax.swing.JScrollPane.class).getHeight() > 0);
	}

	/**
	 * Ui records each row of the preview dialog as "problem|project". Setting previewDownload
	 * makes Ui press Download Last Saved Project and type this path. activate() is needed because
	 * that dialog takes the active shell as its parent.
	 */
	@Test
	public void previewListsTheSavedProjects() throws Exception {
		Ui.project("Proj14", "Main.java", JAVA_MAIN);
		CourseView view = Ui.openSession("student1", "pass1", "Java Lab", "Practice");
		// a language that the last problem of the list does not have
		Ui.choose(view, "Sum of Two", "Python");
		Ui.save(view, "Proj14");
		Ui.previewDownload = new File(System.getProperty("java.io.tmpdir"), "last-" + System.nanoTime() + ".zip");
		Ui.activate();
		Ui.press(view.previewProjectButton);
		Ui.waitForMessage("Info: Downloaded successfully");
		try (ZipFile z = new ZipFile(Ui.previewDownload)) {
			assertTrue(z.getEntry("src/Main.java") != null);
		}
		assertTrue(Ui.previewRows.toString(), Ui.previewRows.contains("Sum of Two|Proj14"));
		// Two rows are expected although only one project was saved in this test.
		assertEquals(Ui.previewRows.toString(), 2, Ui.previewRows.size());
	}

	/**
	 * The first submission is accepted and the message says so. A second press reports the problem
	 * as already accepted instead of uploading again.
	 */
	@Test
	public void submitUploadsUntilAccepted() throws Exception {
		Ui.project("Proj15", "SumOfTwo.java", "public class SumOfTwo {}");
		CourseView view = Ui.openSession("student1", "pass1", "Java Lab", "Practice");
		Ui.choose(view, "Sum of Two", "Java");
		Ui.project = "Proj15";
		Ui.press(view.submitProject);
		assertTrue(Ui.waitForMessage("Info: Project submitted.").contains("Accepted"));
		Ui.press(view.submitProject);
		Ui.waitForMessage("Info: This problem is already Accepted");
	}

	/**
	 * With the workspace emptied and Ui.project null, the project chooser is recorded as a
	 * "Choose:" message and then cancelled.
	 */
	@Test
	public void submitAsksForAProjectInAnEmptyWorkspace() throws Exception {
		CourseView view = Ui.openSession("student1", "pass1", "Java Lab", "Practice");
		Ui.choose(view, "Sum of Two", "C");
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		// deleteContent false keeps each project's files on disk, so the finally block can create
		// and open the projects again.
		for (IProject project : projects) project.delete(false, true, null);
		try {
			Ui.project = null;
			Ui.press(view.submitProject);
			Ui.waitForMessage("Choose: Please choose the project");
		} finally {
			for (IProject project : projects) {
				project.create(null);
				project.open(null);
			}
		}
	}

	/**
	 * Submitting Main.java for "Reverse String" gives a Wrong Answer row. Refreshing fills the
	 * table, where each row gets its own Details button that opens an HTML window listing the
	 * project files.
	 */
	@Test
	public void submissionsAreListedWithTheirDetails() throws Exception {
		Ui.project("Proj16", "Main.java", JAVA_MAIN);
		CourseView view = Ui.openSession("student1", "pass1", "Java Lab", "Practice");
		Ui.choose(view, "Reverse String", "Java");
		Ui.project = "Proj16";
		Ui.press(view.submitProject);
		Ui.waitForMessage("Info: Project submitted.");
		Ui.press(view.refreshMySubmission);
		Ui.waitUntil("submission rows", 20000, () -> view.mySubmissionTable.tableViewer.getTable().getItemCount() > 0);
		Table table = view.mySubmissionTable.tableViewer.getTable();
		// One Button per row: the number of buttons found under the table must equal the row
		// count.
		assertEquals(table.getItemCount(), Ui.find(table, Button.class).size());
		TableItem row = table.getItem(0);
		assertEquals("1", row.getText(0));
		assertEquals("Reverse String", row.getText(2));
		assertEquals("Java", row.getText(3));
		assertEquals("Wrong Answer", row.getText(5));
		// The result cell is coloured with this fixed RGB value for Wrong Answer.
		assertEquals(new RGB(206, 37, 37), row.getBackground(5).getRGB());
		assertEquals("0", row.getText(6));
		Button details = Ui.button(view.mySubmissionTable.tableViewer.getTable(), "Details");
		Ui.press(details);
		assertTrue(Ui.html("Project Details").contains("Main.java"));
	}

	/**
	 * Before any save, downloading reports an error. After a save and a local change, downloading
	 * asks to overwrite, which Ui answers with OK, and then restores the saved text.
	 */
	@Test
	public void downloadProjectRestoresTheLastSave() throws Exception {
		IProject project = Ui.project("Proj17", "Main.java", JAVA_MAIN);
		CourseView view = Ui.openSession("student1", "pass1", "Java Lab", "Graded Test");
		Ui.choose(view, "Reverse String", "Java");
		Ui.press(view.downloadProject);
		Ui.waitForMessage("Error: Project code does not exits!");
		Ui.save(view, "Proj17");
		File main = project.getFile("src/Main.java").getLocation().toFile();
		Files.write(main.toPath(), "changed".getBytes());
		Ui.press(view.downloadProject);
		Ui.waitForMessage("Info: Project downloaded successfully");
		assertTrue(Ui.messages.toString(), Ui.message("Confirm: Project already exists in the current workspace") != null);
		assertEquals(JAVA_MAIN, new String(Files.readAllBytes(main.toPath())));
	}

	/**
	 * The label is cleared first so the wait sees a value written by this press. The expected
	 * format ends with a trailing space after "sec".
	 */
	@Test
	public void remainingTimeIsShown() throws Exception {
		CourseView view = Ui.openSession("student1", "pass1", "Java Lab", "Practice");
		Ui.choose(view, "Sum of Two", "Java");
		view.showRemainingTimeVal.setText("");
		Ui.press(view.getRemainingTimeButton);
		Ui.waitUntil("remaining time", 20000, () -> !view.showRemainingTimeVal.getText().isEmpty());
		assertTrue(view.showRemainingTimeVal.getText(), view.showRemainingTimeVal.getText().matches("1 hours \\d+ min \\d+ sec "));
	}

	/**
	 * Finishing before any manual save only warns. Once both problems are saved, finishing is
	 * confirmed, ships the projects for evaluation and logs out. Logging in again shows the
	 * session has ended.
	 */
	@Test
	public void finishNeedsManualSavesThenEndsTheSession() throws Exception {
		Ui.project("Proj19", "Main.java", JAVA_MAIN);
		CourseView view = Ui.openSession("student2", "pass2", "Hiring Drive", "Hiring Round");
		Ui.choose(view, "Sum of Two", "Java");
		Ui.press(view.finishSessionButton);
		Ui.waitForMessage("Warning: Please save all your projects manually");
		Ui.save(view, "Proj19");
		Ui.choose(view, "Reverse String", "Java");
		Ui.save(view, "Proj19");
		Ui.press(view.finishSessionButton);
		Ui.waitForMessage("Info: Your project(s) successfully sent for evaluation.");
		assertTrue(Ui.message("Confirm: Kindly make sure all the projects are saved") != null);
		// The review dialog shown while finishing is also recorded through previewRows.
		assertTrue(Ui.previewRows.toString(), Ui.previewRows.contains("Reverse String|Proj19"));
		Ui.waitUntil("login panel after the logout", 20000, () -> Ui.courseView() == null);
		assertNull(Store.getInstance().sessionId);
		CourseView again = Ui.login("student2", "pass2");
		Ui.select(again.courseCombo, "Hiring Drive");
		Ui.waitUntil("sessions", 20000, () -> again.sessionCombo.getItemCount() == 1);
		Ui.select(again.sessionCombo, "Hiring Round");
		Ui.waitForMessage("Info: Session Time Ended");
	}
}
