package com.ralsaro.ebox.eclipse.plugin.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.Test;

import com.google.gson.Gson;
import com.ralsaro.ebox.eclipse.plugin.dataobject.Problem;
import com.ralsaro.ebox.eclipse.plugin.dataobject.ResponseHeader;
import com.ralsaro.ebox.eclipse.plugin.dataobject.Session;
import com.ralsaro.ebox.eclipse.plugin.dataobject.Store;
import com.ralsaro.ebox.eclipse.plugin.util.AmphiUtil;
import com.ralsaro.ebox.eclipse.plugin.util.HTTPUtil;

/** The rules the jobs rest on: the source check, the address filter, change detection and the uploaded zip. */
public class RulesTest {

	static File folder(String... files) throws Exception {
		File root = Files.createTempDirectory(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath(), "rules").toFile();
		for (String name : files) {
			File f = new File(root, name);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), name.getBytes());
		}
		return root;
	}

	@Test
	public void sourceCheckWantsJavaUnderSrcOrWebContent() throws Exception {
		assertTrue(HTTPUtil.checkSrcFolder(folder("src/a/b/A.java")));
		assertTrue(HTTPUtil.checkSrcFolder(folder("src/A.groovy")));
		assertTrue(HTTPUtil.checkSrcFolder(folder("WebContent/index.html")));
		assertFalse(HTTPUtil.checkSrcFolder(folder("src/readme.txt", "lib/A.java")));
		assertFalse(HTTPUtil.checkSrcFolder(new File(folder("src/A.java"), "src/A.java")));
	}

	@Test
	public void addressFilterLetsAListedAddressThrough() throws Exception {
		CourseView view = Ui.login("student1", "pass1");
		Session session = new Session();
		session.setId(11);
		session.setName("Practice");
		session.setIpFiltering(true);
		session.setIpList("10.1.1.1,127.0.*.*");
		session.setObtainedIPList("192.168.1.1,127.0.0.1");
		Store.getInstance().sessionList = new ArrayList<Session>(Arrays.asList(session));
		view.sessionCombo.add("Practice");
		Ui.select(view.sessionCombo, "Practice");
		Ui.waitUntil("the attempt check", 20000, () -> Store.getInstance().currentAttempt != null);
		assertNull(Ui.message("Info: Assessment is not accessible"));
	}

	@Test
	public void changedFilesAreFoundAndTheProjectIsZippedWithoutHiddenFiles() throws Exception {
		Ui.openSession("student2", "pass2", "Java Lab", "Graded Test");
		File project = folder("src/p/A.java", "old.txt", ".hidden", ".settings/x.prefs");
		long before = System.currentTimeMillis() - 60000;
		for (File f : new File[] { new File(project, "old.txt"), new File(project, ".hidden"), new File(project, ".settings/x.prefs"), new File(project, ".settings") })
			f.setLastModified(before - 60000);
		List<String> changed = new ArrayList<String>();
		for (File f : AmphiUtil.checkModifiedFiles(before, project.getPath())) changed.add(project.toPath().relativize(f.toPath()).toString());
		Collections.sort(changed);
		assertEquals(Arrays.asList("src", "src/p", "src/p/A.java"), changed);

		Problem problem = Store.getInstance().problemList.get(1);
		String reply = AmphiUtil.saveWorkspace(problem, Store.getInstance().selectedSession, "Java", project.getPath(), "2");
		assertEquals("success", new Gson().fromJson(reply, ResponseHeader.class).getResult());
		File zip = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), problem.getId() + "_" + Store.getInstance().user.id + ".zip");
		List<String> entries = new ArrayList<String>();
		try (ZipFile z = new ZipFile(zip)) {
			z.stream().forEach(e -> entries.add(e.getName()));
		}
		assertTrue(entries.toString(), entries.containsAll(Arrays.asList("src/p/A.java", "old.txt", ".settings/x.prefs")));
		assertFalse(entries.toString(), entries.contains(".hidden"));
		assertEquals(project.getName(), Ui.workspace("8", "102").get("projectName").getAsString());
	}
}
