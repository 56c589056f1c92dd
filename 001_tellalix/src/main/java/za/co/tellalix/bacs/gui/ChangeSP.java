/*
 * Shows a dialog for editing setpoint 1 and its min and max limits. It reads the limits from the
 * project returned by Main.getProjectHandler().getProject() and writes them back on OK. The
 * project holds the limits in Celsius. When the Fahrenheit flag is set, they are shown through
 * MicroMessage.CtoF and converted back with FtoC before storing. getMinSP and getMaxSP replace
 * out-of-range text with fixed bounds, and getSP checks the typed setpoint against those checked
 * limits. changed() and getSP() report the outcome from the fields, which keep their text after
 * dispose.
 */
package za.co.tellalix.bacs.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.MicroMessage;

@SuppressWarnings("serial")
public class ChangeSP   extends JDialog
implements ActionListener{
    private JTextField changeSP;
    private JTextField minSP;
    private JTextField maxSP;
    /**
     * Set to true only by OK; it stays false on Cancel or when the window is closed with its close
     * button.
     */
    private boolean bchanged = false;
    /**
     * True when values are shown and entered in Fahrenheit; it selects both the display conversion
     * and the range used by getMinSP and getMaxSP.
     */
    private boolean isFahr = false;
    private JLabel maxLabel;
    private JButton cancelButton;
    private static String OK = "OK";
    private static String Cancel = "Cancel";
  public ChangeSP(JFrame frame, boolean modal,String scurrentsp,boolean isExtF) {
          super(frame, modal);  
          isFahr = isExtF;
          setResizable(false);  
          GridBagLayout gridBagLayout = new GridBagLayout();
          // Minimum sizes of 7 pixels on rows 1 and 3 and on columns 1 to 4 keep those cells from
          // collapsing when their content is small.
          gridBagLayout.rowHeights = new int[]{0, 7, 0, 7};
          gridBagLayout.columnWidths = new int[]{0, 7, 7, 7, 7};
      	getContentPane().setLayout(gridBagLayout);

          setDefaultCloseOperation(DISPOSE_ON_CLOSE);
          setTitle("Setpoint1");
          JLabel replaceWithString = new JLabel("Change setpoint 1 value: ");
          GridBagConstraints gbc_replaceWithString = new GridBagConstraints();
          gbc_replaceWithString.gridwidth = 3;
          gbc_replaceWithString.insets = new Insets(5, 5, 5, 5);
          gbc_replaceWithString.fill = GridBagConstraints.BOTH;
          gbc_replaceWithString.gridx = 0;
          gbc_replaceWithString.gridy = 0;
          getContentPane().add(replaceWithString, gbc_replaceWithString);
          replaceWithString.setLabelFor(minSP);
          changeSP = new JTextField();
          changeSP.requestFocusInWindow();
          changeSP.setText(scurrentsp);
          // Preselecting the current setpoint makes typing replace it rather than append to it.
          changeSP.selectAll();
          GridBagConstraints gbc_changeSP = new GridBagConstraints();
          gbc_changeSP.insets = new Insets(5, 5, 5, 5);
          gbc_changeSP.fill = GridBagConstraints.BOTH;
          gbc_changeSP.gridwidth = 4;
          gbc_changeSP.gridy = 1;
          gbc_changeSP.gridx = 0;
          getContentPane().add(changeSP, gbc_changeSP);
          
          JLabel minLabel = new JLabel("Min:");
          GridBagConstraints gbc_minLabel = new GridBagConstraints();
          gbc_minLabel.insets = new Insets(5, 5, 5, 5);
          gbc_minLabel.fill = GridBagConstraints.BOTH;
          gbc_minLabel.gridx = 0;
          gbc_minLabel.gridy = 2;
          getContentPane().add(minLabel, gbc_minLabel);
      
          minSP = new JTextField();
          // Read-only by default; made editable further down only when the access check passes.
          minSP.setEditable(false);
          GridBagConstraints gbc_minSP = new GridBagConstraints();
          gbc_minSP.gridwidth = 3;
          gbc_minSP.insets = new Insets(5, 5, 5, 5);
          gbc_minSP.fill = GridBagConstraints.BOTH;
          gbc_minSP.gridy = 2;
          gbc_minSP.gridx = 1;
          getContentPane().add(minSP, gbc_minSP);
          
          maxLabel = new JLabel();
          maxLabel.setText("Max:");
          GridBagConstraints gbc_maxLabel = new GridBagConstraints();
          gbc_maxLabel.insets = new Insets(5, 5, 5, 5);
          gbc_maxLabel.gridy = 3;
          gbc_maxLabel.gridx = 0;
          getContentPane().add(maxLabel, gbc_maxLabel);
         
          maxSP = new JTextField();
          maxSP.setEditable(false);
          String spmin ="";
          String spmax ="";
          GraphChanges frameChangesRead  = Main.getProjectHandler().getProject();
          if (isFahr){
        	  spmin = frameChangesRead.getSpMin();
        	  spmax = frameChangesRead.getSpMax();
        	  // Project limits are Celsius strings. parseDouble throws NumberFormatException if
        	  // either one is not numeric, which aborts building the dialog.
        	  minSP.setText(""+MicroMessage.CtoF(Double.parseDouble(spmin)));
        	  maxSP.setText(""+MicroMessage.CtoF(Double.parseDouble(spmax)));      	       	  
          }else{
        	  minSP.setText(frameChangesRead.getSpMin());
        	  maxSP.setText(frameChangesRead.getSpMax());
          }
          // Users allowed to change the limits may edit them here
          if (Main.validateAccess.userAction(6)){
        	  minSP.setEditable(true);
        	  maxSP.setEditable(true);
          }
          GridBagConstraints gbc_maxSP = new GridBagConstraints();
          gbc_maxSP.gridwidth = 3;
          gbc_maxSP.insets = new Insets(5, 5, 5, 5);
          gbc_maxSP.fill = GridBagConstraints.BOTH;
          gbc_maxSP.gridy = 3;
          gbc_maxSP.gridx = 1;
          getContentPane().add(maxSP, gbc_maxSP);
                 
          JButton okButton = new JButton("OK");
          okButton.setMargin(new Insets(0, 0, 0, 0));
          GridBagConstraints gbc_okButton = new GridBagConstraints();
          // Adds 30 pixels to the OK button's width beyond its preferred size.
          gbc_okButton.ipadx = 30;
          gbc_okButton.anchor = GridBagConstraints.EAST;
          gbc_okButton.insets = new Insets(5, 10, 5, 5);
          gbc_okButton.weightx = 0.0;
          gbc_okButton.fill = GridBagConstraints.BOTH;
          gbc_okButton.gridx = 1;
        	  gbc_okButton.gridy = 4;
          getContentPane().add(okButton, gbc_okButton);
          okButton.setHorizontalTextPosition(SwingConstants.CENTER);
          okButton.setActionCommand(OK);
           okButton.addActionListener(this);
           
           cancelButton = new JButton();
           // No action command is set, so Swing uses the button text, Cancel, as the command,
           // which matches the Cancel constant in actionPerformed.
           cancelButton.addActionListener(this);
           cancelButton.setMargin(new Insets(5, 5, 5, 5));
           cancelButton.setText("Cancel");
           GridBagConstraints gbc_cancelButton = new GridBagConstraints();
           gbc_cancelButton.anchor = GridBagConstraints.EAST;
           gbc_cancelButton.insets = new Insets(5, 5, 5, 0);
           gbc_cancelButton.gridy = 4;
           gbc_cancelButton.gridx = 2;
           getContentPane().add(cancelButton, gbc_cancelButton);
           
           pack();
  }
  
  //Handle clicks on the OK and Cancel buttons.
  public void actionPerformed(ActionEvent e) {
  	String cmd = e.getActionCommand();
      if (OK.equals(cmd)) { //Store the setpoint limits, in Celsius.
    	  // Limits pass through getMinSP and getMaxSP first, so an out-of-range entry is stored as
    	  // the bound: a Celsius minimum of 10 is saved as 16.
    	  bchanged  =true;
    	  double min;
    	  double max;
    	  GraphChanges frameChangesRead  = Main.getProjectHandler().getProject();
    	  if (isFahr){
	    	  // The checked Fahrenheit values are converted to Celsius and stored as the text of a
	    	  // double.
	    	  min = Double.parseDouble(getMinSP()); min = MicroMessage.FtoC(min);
	    	  max = Double.parseDouble(getMaxSP());max = MicroMessage.FtoC(max);
	    	  frameChangesRead.setSpMin(""+min);
	    	  frameChangesRead.setSpMax(""+max);
    	  } else {
    		  // In Celsius the checked strings are stored as they were typed, keeping the user's
    		  // formatting.
    		  frameChangesRead.setSpMin(getMinSP());
    		  frameChangesRead.setSpMax(getMaxSP());	  
    	  }
    	  // Saves the project only after both limits are set. Cancel skips this, leaving the
    	  // project unchanged.
    	  Main.getProjectHandler().updateProject();
          
      } else if (Cancel.equals(cmd)) {
    	  bchanged  =false;
      }
      
      // Closes the dialog after OK, Cancel or any other command.
      dispose();
  }
  public synchronized String getSP(){
	  // Throws NumberFormatException when the field is empty or not a number, before any range
	  // check runs.
	  double sp = Double.parseDouble(changeSP.getText());
	  String retsp = "Invalid SP";
	  if (isFahr){
 		// Both ends count as inside. With Celsius limits 18 and 26, input 25 returns "25" and
 		// input 27 returns "Invalid SP".
 		if (sp>= Double.parseDouble(getMinSP())
				&& sp<= Double.parseDouble(getMaxSP())){
			// Returns the parsed double, so input "72" comes back as "72.0"; no conversion to
			// Celsius happens here.
			retsp = sp+"";
		} else retsp = "Invalid SP";
	  } else {
		  if (sp>= Double.parseDouble(getMinSP())
				&& sp<= Double.parseDouble(getMaxSP())){
			retsp = changeSP.getText();
		} else retsp = "Invalid SP";
	  }
	  return retsp;
  }
  public boolean changed(){
	  return bchanged;
  }
 
  /**
   * Returns the min field's text when it lies in 16 to 30 (Celsius) or 61 to 86 (Fahrenheit),
   * inclusive. Otherwise it returns that range's lower bound, so a Celsius entry of 10 yields
   * "16". Non-numeric text throws NumberFormatException.
   */
  public synchronized String getMinSP() {
	  String retmin ="";
	  double min = Double.parseDouble(minSP.getText());
	  if (isFahr){
		  retmin ="61";
		  if (min>=61&&min<=86)retmin = minSP.getText();
	  }else {
		  retmin ="16";
		  if (min>=16&&min<=30)retmin = minSP.getText();
	  }
	   return retmin;
  }
  /**
   * Applies the same rule as getMinSP but falls back to the upper bound, so a Celsius entry of 35
   * yields "30". Each limit is checked against the fixed range only.
   */
  public synchronized String getMaxSP() {
	  String retmax ="";
	  double max = Double.parseDouble(maxSP.getText());
	  if (isFahr){
		  retmax ="86";
		  if (max>=61&&max<=86)retmax = maxSP.getText();
	 }else {
		  retmax ="30";
		  if (max>=16&&max<=30)retmax = maxSP.getText();
	 }
	  return retmax;
}
}
