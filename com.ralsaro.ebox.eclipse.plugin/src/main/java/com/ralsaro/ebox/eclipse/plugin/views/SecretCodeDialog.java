package com.ralsaro.ebox.eclipse.plugin.views;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for a secret code and hands it, with keyType, to courseView when OK is pressed.
 */
public class SecretCodeDialog extends Dialog {

	private CourseView courseView;
	private String keyType;
	private String secretCode;
	private Text secretCodeTextBox;

	public SecretCodeDialog(Shell parent,CourseView courseView,String keyType) {
		super(parent);
		this.courseView = courseView;
		this.keyType = keyType;
    }

    @Override
    protected void okPressed()
    {
        // The dialog and its Text widget are closed before verification, which is why the code is
        // kept in a field. It is read here too, as Enter presses OK while the box still has the focus.
        secretCode = secretCodeTextBox.getText();
        super.okPressed();
		courseView.verifySecretCode(keyType,secretCode);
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
		label.setText("Enter Secret Code : ");
		secretCodeTextBox = new Text(container, SWT.BORDER);
		secretCodeTextBox.setSize(50, 60);
		secretCodeTextBox.addFocusListener(new FocusListener(){
			public void focusLost(FocusEvent event) {
				// The text is copied when focus leaves the box, and again at OK.
				secretCode = secretCodeTextBox.getText();
				System.out.println("focusLost->"+secretCodeTextBox.getText());
			}
			public void focusGained(FocusEvent event) {
				System.out.println("focusGained->"+secretCodeTextBox.getText());
			}
		
		});
		return container;
    }
}
