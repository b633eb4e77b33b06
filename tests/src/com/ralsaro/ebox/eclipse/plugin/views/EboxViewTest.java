/*
 * Checks the login panel and its flows on a freshly opened view. Ui.typeLogin fills the first two
 * text boxes and presses Login, and a login counts as successful once the course view appears with
 * its courses. timers() counts live threads to follow the autosave timer, and labels() reads the
 * shell's label texts to tell which panel is showing.
 */
package com.ralsaro.ebox.eclipse.plugin.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.junit.Test;

import com.google.gson.Gson;
import com.ralsaro.ebox.eclipse.plugin.dataobject.ResponseHeader;
import com.ralsaro.ebox.eclipse.plugin.dataobject.Store;
import com.ralsaro.ebox.eclipse.plugin.util.HTTPUtil;

/** Jobs 1-3 and 20: the login panel, password and token login, HTTPS, logout. */
public class EboxViewTest {

	@Test
	public void viewOpensWithLoginPanel() throws Exception {
		Ui.openView();
		assertTrue(labels().containsAll(Arrays.asList("Server", "Username", "Password")));
		// The combos sit next to the Login button: the first chooses the protocol and the second
		// holds the server name.
		List<Combo> combos = Ui.find(Ui.button(Ui.shell(), "Login").getParent(), Combo.class);
		assertEquals(Arrays.asList("HTTP", "HTTPS"), Arrays.asList(combos.get(0).getItems()));
		assertEquals("HTTP", combos.get(0).getText());
		assertEquals("learning.example", combos.get(1).getText());
	}

	@Test
	public void loginRejectsWrongPasswordThenWelcomesTheUser() throws Exception {
		Ui.openView();
		// Counted before both attempts, so the later bound allows at most one extra timer thread.
		long timers = timers();
		Ui.typeLogin("student1", "wrong");
		Ui.waitForMessage("Error: Invalid username or password");
		assertNull(Ui.courseView());
		Ui.typeLogin("student1", "pass1");
		Ui.waitUntil("course list", 30000, () -> Ui.courseView() != null && Ui.courseView().courseCombo.getItemCount() == 2);
		// each attempt starts the editors' autosave timer and ends the one before it
		Ui.waitUntil("one autosave timer", 5000, () -> timers() <= timers + 1);
		CourseView view = Ui.courseView();
		assertEquals("Student One", view.userNameValue.getText());
		assertEquals(Store.getInstance().pluginVersion, view.version.getText());
		assertEquals(Arrays.asList("Java Lab", "Hiring Drive"), Arrays.asList(view.courseCombo.getItems()));
	}

	/**
	 * Choosing HTTPS makes the login use port 443, which the Store keeps.
	 */
	@Test
	public void loginOverHttps() throws Exception {
		Ui.openView();
		Ui.select(Ui.find(Ui.button(Ui.shell(), "Login").getParent(), Combo.class).get(0), "HTTPS");
		Ui.typeLogin("student1", "pass1");
		Ui.waitUntil("course list", 30000, () -> Ui.courseView() != null && Ui.courseView().courseCombo.getItemCount() == 2);
		assertEquals(Integer.valueOf(443), Store.getInstance().serverPort);
	}

	@Test
	public void tokenLoginWhenSsoIsConfigured() throws Exception {
		Locale locale = Locale.getDefault();
		// A default locale of "sso" makes the panel ask for a Token; restoring it in finally keeps
		// later tests on the password panel.
		Locale.setDefault(new Locale("sso"));
		try {
			Ui.openView();
			assertTrue(labels().contains("Token"));
			Ui.typeLogin("student2", "token2");
			Ui.waitUntil("course list", 30000, () -> Ui.courseView() != null && Ui.courseView().courseCombo.getItemCount() == 2);
			assertEquals("Student Two", Ui.courseView().userNameValue.getText());
		} finally {
			Locale.setDefault(locale);
		}
	}

	/**
	 * The session id is kept from before the logout. After logging in again, a call made with the
	 * old id gets an "error" result, which shows that the server ended that login.
	 */
	@Test
	public void logoutEndsTheLoginAndShowsThePanel() throws Exception {
		CourseView view = Ui.login("student1", "pass1");
		String sessionId = Store.getInstance().sessionId;
		Ui.press(Ui.button(view, "Logout"));
		Ui.waitUntil("login panel", 20000, () -> Ui.courseView() == null && labels().contains("Password"));
		assertNull(Store.getInstance().sessionId);
		Ui.typeLogin("student1", "pass1");
		Ui.waitUntil("course list", 30000, () -> Ui.courseView() != null);
		String reply = HTTPUtil.post("/projectComponent/livePlugin/", new HashMap<String, String>(), sessionId);
		assertEquals("error", new Gson().fromJson(reply, ResponseHeader.class).getResult());
	}

	static long timers() {
		// java.util.Timer names its threads "Timer-" followed by a number, so this counts the live
		// timers of any owner.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	static List<String> labels() {
		// Reads every Label under the workbench shell; tests look for "Password" or "Token" to
		// tell which panel is showing.
		List<String> out = new ArrayList<String>();
		for (Label l : Ui.find(Ui.shell(), Label.class)) out.add(l.getText());
		return out;
	}
}
