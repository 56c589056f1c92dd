/*
 * Shows a dialog with three password fields (old, new, and the new one again) and passes their
 * contents to Main.validateAccess.changePassword. The constructor builds and packs the grid. Every
 * field and the OK button share the action command OK and use this dialog as listener, so Enter in
 * any field and a click on OK both reach actionPerformed. That method reads all three fields,
 * submits them, and disposes the dialog.
 */
package za.co.tellalix.bacs.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

import za.co.tellalix.bacs.Frame;
import za.co.tellalix.bacs.Main;

@SuppressWarnings("serial")
public class ChangePassword   extends JDialog
implements ActionListener{
	  /**
	   * Repeat entry of the new password, sent as the third argument to changePassword.
	   */
	  private JPasswordField newpasswordField2;
    private JPasswordField oldpasswordField;
    private JPasswordField newpasswordField;

    /**
     * Action command shared by all four input sources; actionPerformed matches against it to
     * decide whether to submit.
     */
    private static String OK = "ok";
  public ChangePassword(Frame frame, boolean modal) {
          super(frame, modal); 
          setResizable(false);  
          GridBagLayout gridBagLayout = new GridBagLayout();
          // Reserves eight grid rows (0 to 7) with a minimum height of zero each, so rows size to
          // their contents and row 5, which holds nothing, collapses.
          gridBagLayout.rowHeights = new int[8];
      	getContentPane().setLayout(gridBagLayout);

          // Closing with the window button disposes the dialog without calling actionPerformed, so
          // nothing is submitted.
          setDefaultCloseOperation(DISPOSE_ON_CLOSE);
          setTitle("Replace");
         
              
          JLabel oldPasswordLabel = new JLabel("Old password: ");
          GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
          gbc_lblNewLabel.gridwidth = 2;
          gbc_lblNewLabel.insets = new Insets(0, 5, 0, 55);
          gbc_lblNewLabel.fill = GridBagConstraints.BOTH;
          gbc_lblNewLabel.gridx = 0;
          gbc_lblNewLabel.gridy = 0;
          getContentPane().add(oldPasswordLabel, gbc_lblNewLabel);
          oldPasswordLabel.setLabelFor(oldpasswordField);
          oldPasswordLabel.setLabelFor(newpasswordField);
          
          // A column count of zero leaves the width to the layout, which stretches the field
          // across two grid columns.
          oldpasswordField = new JPasswordField(0);
          GridBagConstraints gbc_passwordField = new GridBagConstraints();
          gbc_passwordField.gridwidth = 2;
          gbc_passwordField.insets = new Insets(5, 10, 5, 5);
          gbc_passwordField.fill = GridBagConstraints.BOTH;
          gbc_passwordField.gridy = 1;
          getContentPane().add(oldpasswordField, gbc_passwordField);
          // Enter in this field fires an action with command OK, which submits at once even if the
          // new-password fields are still empty.
          oldpasswordField.setActionCommand(OK);
          oldpasswordField.addActionListener(this);
          
          JLabel newPasswordLabel = new JLabel("New password: ");
          GridBagConstraints gbc_lblNewPasswordLabel = new GridBagConstraints();
          gbc_lblNewPasswordLabel.insets = new Insets(0, 5, 0, 0);
          gbc_lblNewPasswordLabel.fill = GridBagConstraints.BOTH;
          gbc_lblNewPasswordLabel.gridx = 0;
          gbc_lblNewPasswordLabel.gridy = 2;
          getContentPane().add(newPasswordLabel, gbc_lblNewPasswordLabel);
          
          newpasswordField = new JPasswordField(0);
          GridBagConstraints gbc_newpasswordField = new GridBagConstraints();
          gbc_newpasswordField.gridwidth = 2;
          gbc_newpasswordField.insets = new Insets(5, 10, 5, 5);
          gbc_newpasswordField.gridx = 0;
          gbc_newpasswordField.fill = GridBagConstraints.BOTH;
          gbc_newpasswordField.gridy = 3;
          getContentPane().add(newpasswordField, gbc_newpasswordField);
          newpasswordField.setActionCommand(OK);
          newpasswordField.addActionListener(this);
          
          
          JLabel reenterPasswordLabel = new JLabel();
          reenterPasswordLabel.setText("Reenter password:");
          GridBagConstraints gbc_reenterPasswordLabel = new GridBagConstraints();
          gbc_reenterPasswordLabel.insets = new Insets(0, 5, 0, 0);
          gbc_reenterPasswordLabel.gridy = 4;
          gbc_reenterPasswordLabel.gridx = 0;
          getContentPane().add(reenterPasswordLabel, gbc_reenterPasswordLabel);
          
          
          newpasswordField2 = new JPasswordField();
          newpasswordField2.setActionCommand(OK);
          newpasswordField2.addActionListener(this);
          GridBagConstraints gbc_newpasswordField2 = new GridBagConstraints();
          gbc_newpasswordField2.insets = new Insets(5, 10, 5, 5);
          gbc_newpasswordField2.gridwidth = 2;
          gbc_newpasswordField2.fill = GridBagConstraints.BOTH;
          gbc_newpasswordField2.gridy = 6;
          gbc_newpasswordField2.gridx = 0;
          getContentPane().add(newpasswordField2, gbc_newpasswordField2);
             
             JButton okButton = new JButton("OK");
             okButton.setMargin(new Insets(0, 0, 0, 0));
             GridBagConstraints gbc_okButton = new GridBagConstraints();
             gbc_okButton.fill = GridBagConstraints.BOTH;
             // Column 1 of row 7 puts the button under the right half of the fields' two-column
             // span.
             gbc_okButton.gridx = 1;
           	  gbc_okButton.gridy = 7;
             getContentPane().add(okButton, gbc_okButton);
             okButton.setHorizontalTextPosition(SwingConstants.CENTER);
             okButton.setActionCommand(OK);
             okButton.addActionListener(this);
              
              // Sizes the dialog to its components' preferred sizes. Because setResizable(false)
              // was called, this is the final size.
              pack();
  }
  
  //Handle the OK button and Enter in the password fields.
  public void actionPerformed(ActionEvent e) {
  	String cmd = e.getActionCommand();
      if (OK.equals(cmd)) { //Process the password.
      // getPassword returns a char array, and each array is turned into a String here, so empty
      // fields arrive as empty strings.
      String inputold = new String(oldpasswordField.getPassword());
      String inputnew = new String(newpasswordField.getPassword());
      String inputverify = new String(newpasswordField2.getPassword());
      
      // The dialog does not compare the new and repeated entries itself; all three strings are
      // handed to changePassword unchanged.
      Main.validateAccess.changePassword(inputold, inputnew,inputverify);
      }
      // Runs for every action, so the dialog closes after a single attempt whatever changePassword
      // does with the input.
      dispose();
  }

}
