/*
 * Calls the plug-in's utility methods directly, outside the view's buttons, to check the rules the
 * view relies on. folder() builds throwaway file trees under the workspace root. Two tests point
 * the Store at a local socket: one at a one-shot server to capture the raw upload, the other at a
 * closed port to make a transfer fail.
 */
package com.ralsaro.ebox.eclipse.plugin.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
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

/**
 * The rules the jobs rest on: the source check, the address filter, change detection, the uploaded zip, and
 * that a failed zip or transfer is not taken for success.
 */
public class RulesTest {

	static File folder(String... files) throws Exception {
		// Each call makes a new, uniquely named directory under the workspace location, so trees
		// never clash across tests.
		File root = Files.createTempDirectory(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath(), "rules").toFile();
		for (String name : files) {
			File f = new File(root, name);
			f.getParentFile().mkdirs();
			// Each file's content is its own relative name, so no file is empty.
			Files.write(f.toPath(), name.getBytes());
		}
		return root;
	}

	@Test
	public void sourceCheckWantsJavaUnderSrcOrWebContent() throws Exception {
		// A .java or .groovy file under src, or any file under WebContent, passes. A text file
		// under src with Java only outside src fails, and so does a path that is a file rather
		// than a folder.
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
		// currentAttempt being set shows the view got past the address check; no "not accessible"
		// message may appear.
		Ui.waitUntil("the attempt check", 20000, () -> Store.getInstance().currentAttempt != null);
		assertNull(Ui.message("Info: Assessment is not accessible"));
	}

	@Test
	public void changedFilesAreFoundAndTheProjectIsZippedWithoutHiddenFiles() throws Exception {
		Ui.openSession("student2", "pass2", "Java Lab", "Graded Test");
		File project = folder("src/p/A.java", "old.txt", ".hidden", ".settings/x.prefs");
		// The cutoff is one minute ago, and the aged files are set two minutes ago, so only the
		// untouched files count as changed.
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
		// The zip sits in the workspace root, named from the problem id and the user id joined by
		// "_".
		File zip = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), problem.getId() + "_" + Store.getInstance().user.id + ".zip");
		List<String> entries = new ArrayList<String>();
		try (ZipFile z = new ZipFile(zip)) {
			z.stream().forEach(e -> entries.add(e.getName()));
		}
		// The zip includes older files and .settings/x.prefs regardless of age, but leaves out the
		// top-level hidden file.
		assertTrue(entries.toString(), entries.containsAll(Arrays.asList("src/p/A.java", "old.txt", ".settings/x.prefs")));
		assertFalse(entries.toString(), entries.contains(".hidden"));
		assertEquals(project.getName(), Ui.workspace("8", "102").get("projectName").getAsString());
	}

	@Test
	public void theZipIsSentOnceAsTheFilePart() throws Exception {
		Ui.openView();
		Store store = Store.getInstance();
		// Port 0 picks a free port and the backlog of 1 is enough for the single request expected.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			store.urlType = "HTTP";
			store.serverName = "localhost";
			store.serverPort = server.getLocalPort();
			CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> {
				try (Socket socket = server.accept()) {
					InputStream in = socket.getInputStream();
					ByteArrayOutputStream sent = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int length = -1;
					// Bytes are decoded as ISO-8859-1, one character per byte, so string indices
					// match byte counts. Content-Length is parsed once the headers end, and
					// reading stops when the body is complete; for example, headers ending at 100
					// with length 500 stop at 604 bytes.
					for (int n; (n = in.read(buffer)) > 0;) {
						sent.write(buffer, 0, n);
						String text = sent.toString("ISO-8859-1");
						int head = text.indexOf("\r\n\r\n");
						if (head >= 0 && length < 0) length = Integer.parseInt(text.substring(0, head).replaceAll("(?is).*content-length: *(\\d+).*", "$1"));
						if (head >= 0 && sent.size() >= head + 4 + length) break;
					}
					// A two-byte JSON body; postFile must return exactly this text.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}".getBytes());
					return sent.toString("ISO-8859-1");
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			File zip = new File(folder("a.zip"), "a.zip");
			assertEquals("{}", HTTPUtil.postFile("/projectComponent/saveProject", zip, new HashMap<String, String>(), null));
			// The limit of -1 keeps trailing empty pieces, so the piece count minus one equals the
			// number of "name=\"file\"" occurrences in the request.
			assertEquals(1, request.get().split("name=\"file\"", -1).length - 1);
		}
	}

	@Test
	public void failedZipsAndTransfersAreNotTakenForSuccess() throws Exception {
		Ui.openSession("student2", "pass2", "Java Lab", "Graded Test");
		Store store = Store.getInstance();
		Problem problem = store.problemList.get(1);
		File broken = folder("src/p/A.java");
		// A link to a missing target makes zipping fail, so saveWorkspace returns null and the
		// server record must not name this folder.
		Files.createSymbolicLink(new File(broken, "gone").toPath(), new File(broken, "missing").toPath());
		assertNull(AmphiUtil.saveWorkspace(problem, store.selectedSession, "Java", broken.getPath(), "2"));
		assertFalse(String.valueOf(Ui.workspace("8", "102").get("projectName")).contains(broken.getName()));

		// Two projects get metric entries so the test can check that a successful save removes
		// only its own project's entry.
		Ui.waitUntil("the metrics map", 20000, () -> store.pluginMetricDataMap != null);
		File project = folder("src/p/A.java");
		File other = folder("src/p/B.java");
		store.pluginMetricDataMap.put(project.getAbsolutePath(), new ConcurrentHashMap<Object, Object>());
		store.pluginMetricDataMap.put(other.getAbsolutePath(), new ConcurrentHashMap<Object, Object>());
		Integer port = store.serverPort;
		// The port comes from a socket closed at once, so calls to it fail. Both the save and the
		// stream download must report failure rather than success, and the metric entry stays.
		try (ServerSocket closed = new ServerSocket(0)) {
			store.serverPort = closed.getLocalPort();
		}
		assertNull(AmphiUtil.saveWorkspace(problem, store.selectedSession, "Java", project.getPath(), "2"));
		assertFalse(HTTPUtil.getWriteToStream("/uploads/1/ccaGuidelines/PluginGuideline.pdf", new HashMap<String, String>(), store.sessionId,
				new BufferedOutputStream(new ByteArrayOutputStream())));
		store.serverPort = port;
		assertTrue(store.pluginMetricDataMap.containsKey(project.getAbsolutePath()));
		assertNotNull(AmphiUtil.saveWorkspace(problem, store.selectedSession, "Java", project.getPath(), "2"));
		assertFalse(store.pluginMetricDataMap.containsKey(project.getAbsolutePath()));
		assertTrue(store.pluginMetricDataMap.containsKey(other.getAbsolutePath()));
	}
}
