package com.ralsaro.ebox.eclipse.plugin.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.ralsaro.ebox.eclipse.plugin.views.EboxView;

public class EboxViewTest {

	@Test
	public void viewOpensWithLoginPanel() throws Exception {
		EboxView view = (EboxView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(EboxView.ID);
		List<Control> all = new ArrayList<Control>();
		collect(view.getSite().getShell(), all);
		List<String> labels = new ArrayList<String>();
		List<Combo> combos = new ArrayList<Combo>();
		int texts = 0;
		boolean login = false;
		for (Control c : all) {
			if (c instanceof Label) labels.add(((Label) c).getText());
			if (c instanceof Combo) combos.add((Combo) c);
			if (c instanceof Text) texts++;
			if (c instanceof Button && "Login".equals(((Button) c).getText())) login = true;
		}
		assertTrue(labels.toString(), labels.containsAll(Arrays.asList("Server", "Username", "Password")));
		assertEquals(Arrays.asList("HTTP", "HTTPS"), Arrays.asList(combos.get(0).getItems()));
		assertEquals("learning.example", combos.get(1).getText());
		assertTrue(texts >= 2);
		assertTrue(login);
	}

	static void collect(Control c, List<Control> out) {
		out.add(c);
		if (c instanceof Composite) for (Control child : ((Composite) c).getChildren()) collect(child, out);
	}
}
