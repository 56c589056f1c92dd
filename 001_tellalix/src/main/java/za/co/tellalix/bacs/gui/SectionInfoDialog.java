/*
 * Modal Swing dialog that collects a section's name, background image and MCU/server connection
 * settings, then stores them as a serialized GraphChanges object inside the last opened project
 * archive. The constructor lays out one label/field row per setting on a GridBagLayout and
 * pre-fills the connection fields from Main.getProperties(). The OK handler picks edit or create
 * by comparing the OK button's text with a localized string. In both modes it writes a ".bfp" file
 * to the temp directory, gives it and the chosen image to the project handler, then deletes the
 * temp copy. Callers fill the fields through the setters before showing the dialog.
 */
package za.co.tellalix.bacs.gui;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.ProjectFrame;

public class SectionInfoDialog extends JDialog 
{
	private JTextField serverportTextField;
	private JTextField serveripTextField;
	private JTextField mcuportTextField;
	private JButton okButton;
	private JButton cancelButton;
	private JTextField mcuipserialTextField;
	private JLabel mcuipAddressLabel;
	private JButton buttonBrowse;
	private JComboBox cbConnectionType;
	private JTextField textFieldImagePath;
	private JTextField textFieldName;
	private JPanel panel;
	private JLabel labelConnection;
	private JLabel labelImage;
	private JLabel labelName;
	private ProjectFrame frame;
	/**
	 * Empty means a top-level section; otherwise the parent section into which a newly created
	 * section is inserted as a cell. It must be non-null when a new section is saved, because
	 * equals is called on it.
	 */
	private String sParentOfSection;
	/**
	 * Full path from the last Browse. It is assigned before the image is read or size-checked, and
	 * it is passed to addToProject together with the section file.
	 */
	private String sImagefile = "";
	
	public SectionInfoDialog(ProjectFrame pframe, String stitle, String sparent)
	{
		// Modal: the owning frame gets no input until this dialog is disposed.
		super(pframe, true);
		sParentOfSection = sparent;
		setResizable(false);
		setSize(350,358);
		frame = pframe;
		setTitle(stitle);
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Eight rows (0 to 7). Zero entries set no minimum height, so each row takes its
		// components' preferred height.
		gridBagLayout.rowHeights = new int[8];
		getContentPane().setLayout(gridBagLayout);
		
		labelName = new JLabel();
		labelName.setText(Messages.getString("SectionInfoDialog.1")); //$NON-NLS-1$
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(0,10,0,0);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		c.gridx = 0;
		
		getContentPane().add(labelName, c);
		
		textFieldName = new JTextField();
	
		c = new GridBagConstraints();
		c.ipadx = 5;
		c.insets = new Insets(10,0,10,0);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.5;
		c.gridy = 0;
		c.gridx = 1;
	
		getContentPane().add(textFieldName, c);
	
		labelImage = new JLabel();
		labelImage.setText(Messages.getString("SectionInfoDialog.2")); //$NON-NLS-1$
		c = new GridBagConstraints();
		c.insets = new Insets(0,10,0,10);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 1;
		c.gridx = 0;
	
		getContentPane().add(labelImage, c);
	
		textFieldImagePath = new JTextField();
		textFieldImagePath.setEditable(false);
	
		c = new GridBagConstraints();
		c.insets = new Insets(10,0,10,0);
		c.fill = GridBagConstraints.BOTH;
		c.gridy = 1;
		c.gridx = 1;
	
		getContentPane().add(textFieldImagePath, c);
	
		buttonBrowse = new JButton();
		buttonBrowse.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Choosing and decoding the file run on the event thread, so the wait cursor stays
				// visible for the whole call and is reset afterwards.
				getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));	
				buttonBrowse_ActionPerformed(e);	
				getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		});
		buttonBrowse.setText(Messages.getString("SectionInfoDialog.3")); //$NON-NLS-1$
	
		c = new GridBagConstraints();
		c.insets = new Insets(0,10,0,10);
		c.gridy = 1;
		c.gridx = 2;
	
		getContentPane().add(buttonBrowse, c);
	
		labelConnection = new JLabel();
		labelConnection.setText(Messages.getString("SectionInfoDialog.4")); //$NON-NLS-1$
	
		c = new GridBagConstraints();
		c.insets = new Insets(0,10,0,0);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 2;
		c.gridx = 0;	

		getContentPane().add(labelConnection, c);
	
		cbConnectionType = new JComboBox();
		cbConnectionType.setActionCommand(Messages.getString("SectionInfoDialog.5")); //$NON-NLS-1$
		cbConnectionType.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				cbConnectionType_ActionPerformed(e);
			}
		});

		// The order matters: indices 0, 1 and 2 map to TCP/IP, USB and SERVER in both
		// cbConnectionType_ActionPerformed and getConnectionType, so reordering or inserting items
		// breaks both mappings.
		cbConnectionType.setModel(new DefaultComboBoxModel(new String[] {"TCP/IP", "USB", "SERVER"}));			 //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
	
		c = new GridBagConstraints();
		c.weightx = 0.1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(10,0,10,0);
		c.gridy = 2;
		c.gridx = 1;
	
		getContentPane().add(cbConnectionType, c);
	
		mcuipAddressLabel = new JLabel();
		mcuipAddressLabel.setText(Messages.getString("SectionInfoDialog.9")); //$NON-NLS-1$
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0,10,0,5);
		c.gridy = 3;
		c.gridx = 0;

		getContentPane().add(mcuipAddressLabel, c);

		mcuipserialTextField = new JTextField();
		// Pre-filled for the TCP/IP entry, which the combo shows first.
		mcuipserialTextField.setText(Main.getProperties().getIpAddress());	
	
		c = new GridBagConstraints();
		c.insets = new Insets(10,0,10,20);
		c.weightx = 0.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy = 3;
		c.gridx = 1;

		getContentPane().add(mcuipserialTextField, c);
	
		JLabel mcuPortLabel = new JLabel();
		mcuPortLabel.setText(Messages.getString("SectionInfoDialog.10")); //$NON-NLS-1$
		c = new GridBagConstraints();
		c.insets = new Insets(0,10,0,5);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 4;
		c.gridx = 0;

		getContentPane().add(mcuPortLabel, c);

		mcuportTextField = new JTextField();
		mcuportTextField.setText(Main.getProperties().getPort());
	
		c = new GridBagConstraints();
		c.insets = new Insets(10,0,10,50);
		c.weightx = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.gridy = 4;
		c.gridx = 1;

		getContentPane().add(mcuportTextField, c);
	
		JLabel serverIpAddressLabel = new JLabel();
		serverIpAddressLabel.setText(Messages.getString("SectionInfoDialog.11")); //$NON-NLS-1$
		c = new GridBagConstraints();
		c.insets = new Insets(0,10,0,5);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 5;
		c.gridx = 0;

		getContentPane().add(serverIpAddressLabel, c);
	
		serveripTextField = new JTextField();
		serveripTextField.setText(Main.getProperties().getRmiServerAddress());	
	
		c = new GridBagConstraints();
		c.insets = new Insets(10,0,10,20);
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.BOTH;
		c.gridy = 5;
		c.gridx = 1;

		getContentPane().add(serveripTextField, c);

		JLabel serverPortLabel = new JLabel();
		serverPortLabel.setText(Messages.getString("SectionInfoDialog.12")); //$NON-NLS-1$
		c = new GridBagConstraints();
		c.insets = new Insets(0,10,0,0);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 6;
		c.gridx = 0;

		getContentPane().add(serverPortLabel, c);
	
		serverportTextField = new JTextField();
		serverportTextField.setText(Main.getProperties().getRmiServerPort());
		c = new GridBagConstraints();
		c.insets = new Insets(10,0,10,50);
		c.fill = GridBagConstraints.BOTH;
		c.gridy = 6;
		c.gridx = 1;
	
		getContentPane().add(serverportTextField, c);
	
		panel = new JPanel();
		FlowLayout fl_panel = new FlowLayout();
		fl_panel.setHgap(10);
		fl_panel.setAlignment(FlowLayout.RIGHT);
		panel.setLayout(fl_panel);
		c = new GridBagConstraints();
		c.ipadx = -20;
		// Only this row has vertical weight, so leftover height goes to the button panel and the
		// settings rows stay packed at the top.
		c.weighty = 1.0;
		c.weightx = 1.0;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.BOTH;
    	c.gridy = 7;
		c.gridx = 0;
	
		getContentPane().add(panel, c);

		
		okButton = new JButton();
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				okButton_ActionPerformed(e);
			}
		});
	
		okButton.setText(Messages.getString("SectionInfoDialog.13")); //$NON-NLS-1$
		panel.add(okButton);
	
		cancelButton = new JButton();
		cancelButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				cancelButton_ActionPerformed(e);
			}
		});
		cancelButton.setText(Messages.getString("SectionInfoDialog.14")); //$NON-NLS-1$
		panel.add(cancelButton);
	}
	
	protected void cancelButton_ActionPerformed(ActionEvent e)
	{		
		dispose();
	}
	
	/**
	 * Validates the name, then saves in edit or create mode. The wait cursor set here is reset on
	 * every exit path.
	 */
	protected void okButton_ActionPerformed(ActionEvent e)
	{		
		getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// The archive entry name is the typed name plus ".bfp", for example "Floor1" becomes
		// "Floor1.bfp".
		String sSectionfile = textFieldName.getText() + ".bfp"; //$NON-NLS-1$
	
		// An empty name leaves the dialog open with nothing saved. A name made only of spaces is
		// not rejected here.
		if (textFieldName.getText().equals(""))  //$NON-NLS-1$
		{
			getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return;
		}
		// Edit mode is used only when the OK button's text equals the localized string for key 17.
		if (okButton.getText().equals(Messages.getString("SectionInfoDialog.17"))) //$NON-NLS-1$
		{
			// Save changes
			String sprojectpath = ProjectFrame.getFileInZip(Main.getProperties().getLastProject(), sSectionfile);
			// A null result means the entry could not be read. Nothing is saved then, but the
			// dialog still closes.
			GraphChanges frameChanges = (GraphChanges)ProjectFrame.readObject(sprojectpath);

			if ( frameChanges != null)
			{
				frameChanges.setMcuConnection(getConnectionType());
				frameChanges.setMcuPort(mcuportTextField.getText());
				frameChanges.setServerIp(serveripTextField.getText());
				frameChanges.setServerPort(serverportTextField.getText());
				// Only the file name is stored, so "C:\img\plan.png" is saved as "plan.png". The
				// image file itself reaches the archive through addToProject. An empty path field
				// stores an empty name.
				File fName = new File(textFieldImagePath.getText());
				frameChanges.setImagepath(fName.getName());
				
				// The object is written to a temp file so the project handler can add it to the
				// archive. The temp file is deleted only after a successful write and add, and the
				// delete result is not checked.
				String sSectionfilewrite = System.getProperty("java.io.tmpdir") + Main.getSep() + sSectionfile; //$NON-NLS-1$
				if (ProjectFrame.writeObject(frameChanges, sSectionfilewrite))
				{
					String[] filestoadd = {sSectionfilewrite, sImagefile};
					Main.getProjectHandler().addToProject(filestoadd);
					File fdelete = new File(sSectionfilewrite);
					fdelete.delete();
				}
			}
			dispose();
		}
		else
		{	
			// Create mode refuses a name already in the archive. It shows a warning and keeps the
			// dialog open so another name can be typed.
			if (ProjectFrame.isFileInZip(Main.getProperties().getLastProject(), sSectionfile)) 
			{
				getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				JOptionPane.showMessageDialog(this, Messages.getString("SectionInfoDialog.19"), Messages.getString("SectionInfoDialog.20"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			
			if (!sSectionfile.equals("")) //$NON-NLS-1$
			{
				GraphChanges frameChanges = new GraphChanges();
				// Only new sections get their parent recorded. An edited section keeps the parent
				// it was loaded with.
				frameChanges.setParentProject(sParentOfSection);
				File fName = new File(textFieldImagePath.getText());
				frameChanges.setImagepath(fName.getName());
				frameChanges.setMcuConnection(getConnectionType());
				frameChanges.setMcuPort(mcuportTextField.getText());
				frameChanges.setServerIp(serveripTextField.getText());
				frameChanges.setServerPort(serverportTextField.getText());
				String sSectionfilewrite = System.getProperty("java.io.tmpdir") + Main.getSep() + sSectionfile; //$NON-NLS-1$
				if (ProjectFrame.writeObject(frameChanges, sSectionfilewrite))
				{
					String[] filestoadd = {sSectionfilewrite, sImagefile};
					Main.getProjectHandler().addToProject(filestoadd);

					File fdelete = new File(sSectionfilewrite);	
					fdelete.delete();
		
					// For a top-level section, the new section becomes the last section. Otherwise
					// the parent is remembered and the new section is inserted as a cell in it.
					// Properties are saved in both branches.
					if (sParentOfSection.equals(""))  //$NON-NLS-1$
					{
						Main.getProperties().setLastSection(sSectionfile);
						Main.saveProperties();
					}
					else
					{
						Main.getProperties().setLastSection(sParentOfSection);
						Main.saveProperties();
						Main.getProjectHandler().insertNewCell(sParentOfSection, sSectionfile);
					}
				}
				else
				{
					// On a failed write the error names the file, and the dialog still closes at
					// the dispose below.
					JOptionPane.showMessageDialog(this, Messages.getString("SectionInfoDialog.24") + sSectionfile, Messages.getString("SectionInfoDialog.25"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			dispose();	
		}
		// Runs after dispose on both save paths, so the content pane is not left with the wait
		// cursor.
		getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * Fills the path field only with a readable image. When ImageIO finds no reader it returns
	 * null, and an IOException is swallowed; both leave the field unchanged.
	 */
	protected void buttonBrowse_ActionPerformed(ActionEvent e)
	{			
		sImagefile = frame.selectFileName(this, Messages.getString("SectionInfoDialog.26"), true); //$NON-NLS-1$
		try
		{
			File f = new File(sImagefile);
			BufferedImage bimg = ImageIO.read(f);
			if (bimg == null)
			{
				return;
			}
			ImageIcon img = new ImageIcon(bimg);
			// The limit is on total pixels. A 5000x5000 image is exactly 25,000,000 and is
			// accepted without a prompt, while 5001x5000 asks first. Yes keeps the path and No
			// clears the field.
			if ( img.getIconHeight() * img.getIconWidth() > 25000000)
			{
				int	answer = JOptionPane.showConfirmDialog(this, Messages.getString("SectionInfoDialog.27"), Messages.getString("SectionInfoDialog.28"), JOptionPane.YES_NO_OPTION ); //$NON-NLS-1$ //$NON-NLS-2$
				if (answer == JOptionPane.YES_OPTION)
				{
					textFieldImagePath.setText(sImagefile);
				}
				else
				{
					textFieldImagePath.setText(""); //$NON-NLS-1$
				}
			}
			else
			{
				textFieldImagePath.setText(sImagefile);
			}
		}
		catch ( IOException ex){}
	}
	
	/**
	 * Keeps the address label and field in step with the connection type. For TCP/IP and SERVER,
	 * text containing a dot is kept as an address; anything else, such as a serial like "A123"
	 * left over from USB, is replaced by the stored IP. USB always loads the stored serial number.
	 */
	protected void cbConnectionType_ActionPerformed(ActionEvent e)
	{
		String currserial = mcuipserialTextField.getText();
			
		if ( cbConnectionType.getSelectedIndex() == 0)
		{
			mcuipAddressLabel.setText(Messages.getString("SectionInfoDialog.30")); //$NON-NLS-1$
			if (!currserial.contains("."))  //$NON-NLS-1$
			{	
				mcuipserialTextField.setText(Main.getProperties().getIpAddress());
			}
		}
		else
			if (cbConnectionType.getSelectedIndex() == 1)
			{
				mcuipAddressLabel.setText("Serial #"); //$NON-NLS-1$
				mcuipserialTextField.setText(Main.getProperties().getSerialNo());
			}
			else
				if (cbConnectionType.getSelectedIndex() == 2)
				{
					mcuipAddressLabel.setText(Messages.getString("SectionInfoDialog.33")); //$NON-NLS-1$
					if (!currserial.contains("."))  //$NON-NLS-1$
					{
						mcuipserialTextField.setText(Main.getProperties().getIpAddress());
					}
				}
	}

	/**
	 * Returns a two-element array: a type code ("TCPIP", "USB" or "RMI" for indices 0, 1 and 2, or
	 * empty when nothing is selected) and the raw address/serial field text. For example, SERVER
	 * gives {"RMI", field text}.
	 */
	protected String[] getConnectionType()
	{
		String stype = ""; //$NON-NLS-1$
		String sipserial = ""; //$NON-NLS-1$
		String[] sconnection = {stype, sipserial};
		
		int nindex = cbConnectionType.getSelectedIndex();
	
		if (nindex == 0)
		{
			sconnection[0] = "TCPIP"; //$NON-NLS-1$
		}
		else
			if (nindex == 1)
			{
				sconnection[0] = "USB"; //$NON-NLS-1$
			}
			else
				if (nindex == 2)
				{
					sconnection[0] = "RMI"; //$NON-NLS-1$
				}
		sconnection[1] = mcuipserialTextField.getText();
			
		return sconnection;	
	}
	
	public void setTextFieldName(String textFieldName)
	{
		this.textFieldName.setText(textFieldName);
	}
	
	public void setTextFieldImagePath(String textFieldImagePath)
	{
		this.textFieldImagePath.setText(textFieldImagePath);
	}

	public void setTextipserialField(String ipserial)
	{
		this.mcuipserialTextField.setText(ipserial);
	}

	/**
	 * Changing the selection fires the combo's action listener, which may overwrite the
	 * address/serial field. Call this before setTextipserialField so the given value survives.
	 * Swing throws IllegalArgumentException for an index outside -1 to 2.
	 */
	public void setCbConnectionType( int cbConnectionType)
	{
		this.cbConnectionType.setSelectedIndex(cbConnectionType);
	}
	
	public void setMcuPortTextField(String mcuip)
	{
		this.mcuportTextField.setText(mcuip);
	}
	
	public void setServerIp(String serverip)
	{
		this.serveripTextField.setText(serverip);
	}
	
	public void setServerPortTextField(String serverport)
	{
		this.serverportTextField.setText(serverport);
	}
	
	/**
	 * Locks the name so an edit writes back to the same ".bfp" entry, and relabels the OK button
	 * with the localized string for key 40.
	 */
	public void setChangeSettings()
	{
		this.textFieldName.setEditable(false);
		okButton.setText(Messages.getString("SectionInfoDialog.40")); //$NON-NLS-1$
	}
}
