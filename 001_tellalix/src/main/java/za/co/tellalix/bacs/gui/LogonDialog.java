/*
 * Modal logon dialog that offers the access levels from Main.validateAccess in a combo box, a
 * password field and OK and Help buttons. Selecting a level sets it on the shared validateAccess
 * object right away, so OK checks the password against the level selected at that moment. A
 * correct password disposes the dialog, enables and shows the calling frame, sets whether project
 * properties are editable from userAction(7) and saves the chosen level index. Closing the dialog
 * window ends the application.
 */
package za.co.tellalix.bacs.gui;

import com.swtdesigner.FocusTraversalOnArray;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.ProjectHandler;

/**
 * Modal dialog asking for user level and password before the calling frame is enabled.
 */
public class LogonDialog extends JDialog implements ActionListener {
	private JButton helpButton;
	private JPanel p;
	private JLabel labelpsswrd;
	private JLabel labeluser;
	private JButton okButton;
	private JPasswordField passwordField;
	private JComboBox userList;
	private JFrame callingframe;
	private JComponent buttonPane;

	private static String OK = "ok"; //$NON-NLS-1$
	private final static String HELP = "help"; //$NON-NLS-1$

	public LogonDialog(final JFrame pframe) {
		// Passing true makes the dialog modal, so while it is visible the owner frame receives no
		// input.
		super(pframe, true);
		callingframe = pframe;
		getContentPane().setLayout(new BorderLayout());

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("Access Control"); //$NON-NLS-1$

		passwordField = new JPasswordField(10);
		passwordField.setActionCommand(OK);
		passwordField.addActionListener(this);
		passwordField.setEnabled(true);
		passwordField.requestFocusInWindow();
		
		
		final String[] userStrings = Main.validateAccess.getLevels();
		userList = new JComboBox(userStrings);
		// The last user is stored as a level index string, so "2" selects the third level. A
		// non-numeric value throws NumberFormatException, and an index outside the list makes
		// setSelectedIndex throw IllegalArgumentException.
		int nuserlevel =Integer.parseInt(Main.getProperties().getLastAccessControlUser());
		userList.setSelectedIndex(nuserlevel);
		// The level is set here as well because the combo box listener is added only afterwards
		// and would not report this first selection.
		Main.validateAccess.setLevel(nuserlevel);
		userList.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				
				// The selected index is used as the level number, so the order returned by
				// getLevels must match the level numbering.
				Main.validateAccess.setLevel(userList.getSelectedIndex());
			}
			});
		labeluser = new JLabel("User level: "); //$NON-NLS-1$
		labelpsswrd = new JLabel("Password: "); //$NON-NLS-1$

		labelpsswrd.setLabelFor(passwordField);

		// buttons
		buttonPane = createButtonPanel();
		
		// A trailing FlowLayout places labels, combo box, password field and buttons on one row,
		// aligned to the right.
		final JPanel loginPane = new JPanel(new FlowLayout(FlowLayout.TRAILING));
			loginPane.setFocusCycleRoot(true);
			loginPane.add(labeluser);
			loginPane.add(userList);
			loginPane.add(labelpsswrd);
			loginPane.add(passwordField);
			loginPane.add(buttonPane);
		add(loginPane);
		
		// The dialog's focus traversal array holds only the password field.
		this.setFocusTraversalPolicy(new FocusTraversalOnArray(new Component[]{passwordField}));
		pack();
		buttonPane.setEnabled(true);
	}


	protected JComponent createButtonPanel() {
		// GridLayout(0, 1) stacks the buttons in a single column, adding rows as buttons are
		// added.
		p = new JPanel(new GridLayout(0, 1));
		p.setFocusCycleRoot(true);
		okButton = new JButton("OK"); //$NON-NLS-1$
		okButton.setDefaultCapable(true);
		helpButton = new JButton("Help"); //$NON-NLS-1$
		helpButton.setDefaultCapable(false);

		// The OK button and Enter in the password field share the OK command, so either one
		// submits the password.
		okButton.setActionCommand(OK);
		helpButton.setActionCommand(HELP);
		okButton.addActionListener(this);
		helpButton.addActionListener(this);

		p.add(okButton);
		p.add(helpButton);
		p.setFocusTraversalPolicy(new FocusTraversalOnArray(new Component[]{okButton,helpButton}));
		return p;
	}

	/**
	 * Handle the OK and Help actions.
	 */
	public void actionPerformed(final ActionEvent e) {
		String cmd=e.getActionCommand();
		// Any command other than OK is handled as the Help button.
		if (OK.equals(cmd)) {

			final String input = new String(passwordField.getPassword());
			if (Main.validateAccess.isPasswordCorrect(input)) {
				dispose();
				// The calling frame is enabled and shown only after a correct password.
				callingframe.setEnabled(true);
				callingframe.setVisible(true);
				final ProjectHandler hprj=Main.getProjectHandler();
				if(hprj!=null){
					// Both the properties permission and the saving of the last user happen only
					// when a project handler exists.
					hprj.enableProperties(Main.validateAccess.userAction(7));
					int nuser=userList.getSelectedIndex();
					// getSelectedIndex returns -1 when nothing is selected, and then the last user
					// is not saved.
					if(nuser>=0){
						Main.getProperties().setLastAccessControlUser(""+nuser);
						Main.saveProperties();
					}
				}

			} else {
				JOptionPane.showMessageDialog(callingframe,
						"Invalid password. Try again.", //$NON-NLS-1$
						"Error Message",JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
			}
			// These steps run after success as well as failure; on success the dialog has already
			// been disposed.
			passwordField.selectAll();
			resetFocus();
		} else {
			JOptionPane.showMessageDialog(callingframe,
			  "Select User level, enter correct password."); //$NON-NLS-1$
		}
	}

	/**
	 * Set the focus to go to the text field.
	 */
	protected void resetFocus() {
		passwordField.requestFocusInWindow();
	}

	/** Process any event on this window. */
	protected void processWindowEvent(final WindowEvent e) {
		// Closing the dialog exits the application.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			// The superclass handler is not called, so window events do not reach window listeners
			// and the default close operation set in the constructor is not applied; a close
			// request ends the JVM.
			System.exit(0);
		}
	}
}
