package za.co.tellalix.bacs.gui;

import com.swtdesigner.SwingResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;

import za.co.tellalix.bacs.Frame;

public class About extends JDialog {
    private JTextPane textPane;
    private JPanel copyrightPanel;
    private JPanel southPanel;
    private final JLabel spacerLabel;
    private final JLabel bacsToolLabel;
    private final JPanel headerPanel;
    private final JLabel versionLabel;
    private final JPanel northPanel;
    private final JTextPane copyrightc2007TextPane;
    private final JScrollPane scrollPane;
    private final JButton okButton;
    private final JPanel panel;
    private final JLabel labellogo;

	public About(final JFrame frame, final boolean modal) {
        super(frame, modal);

        // The dialog cannot shrink below 640 by 480 pixels, so the licence pane keeps a usable
        // reading size.
        setMinimumSize(new Dimension(640, 480));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        setTitle("About");

        panel = new JPanel();
        getContentPane().add(panel, BorderLayout.SOUTH);

        okButton = new JButton();
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
        		okButton_actionPerformed(e);
            }
        });
        okButton.setText("Ok");
        panel.add(okButton);

        scrollPane = new JScrollPane();
        getContentPane().add(scrollPane, BorderLayout.CENTER);

        textPane = new JTextPane();
        try {
			// The licence is looked up as a resource next to the Frame class and loaded as a page.
			// If loading throws an IOException, the pane shows a short notice instead, so the
			// dialog still opens.
			textPane.setPage(Frame.class.getResource("licence.txt"));
		} catch (IOException ex) {
            textPane.setText("The licence file can not be found.");
        }
        scrollPane.setViewportView(textPane);

        northPanel = new JPanel();
        northPanel.setLayout(new BorderLayout());
        getContentPane().add(northPanel, BorderLayout.NORTH);

        headerPanel = new JPanel();
        headerPanel.setLayout(new GridBagLayout());
        northPanel.add(headerPanel);

        versionLabel = new JLabel();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 2;
        constraints.gridy = 0;
        headerPanel.add(versionLabel, constraints);
        
        versionLabel.setText("Version: server6.19");
        versionLabel.setFont(new Font(versionLabel.getFont().getName(), 
    										versionLabel.getFont().getStyle(), 18)); //$NON-NLS-1$

        bacsToolLabel = new JLabel();
        // The tool name is the owner title after its first hyphen, so "Main - Setup Tool" gives "
        // Setup Tool" with its leading space. With no hyphen, indexOf returns -1 and substring(0)
        // keeps the whole title.
        String str = frame.getTitle();
        int nPos = str.indexOf("-"); //$NON-NLS-1$
        str = str.substring(nPos + 1);
        bacsToolLabel.setText(str);
        bacsToolLabel.setFont(new Font(bacsToolLabel.getFont().getName(), 
        								bacsToolLabel.getFont().getStyle(), 18));

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        headerPanel.add(bacsToolLabel, gridBagConstraints);

        // This empty label in grid column 1 takes all spare width through weightx, which pushes
        // the tool name to the left edge and the version label to the right.
        spacerLabel = new JLabel();
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        headerPanel.add(spacerLabel, gridBagConstraints);

        southPanel = new JPanel();
        southPanel.setLayout(new BorderLayout());
        northPanel.add(southPanel, BorderLayout.SOUTH);

        copyrightPanel = new JPanel();
        copyrightPanel.setLayout(new BorderLayout());
        southPanel.add(copyrightPanel);

        copyrightc2007TextPane = new JTextPane();
        copyrightPanel.add(copyrightc2007TextPane);
        copyrightc2007TextPane.setText("Sample Application\r\n" +  //$NON-NLS-1$
        		"Software used under licence from Acme Controls.\r\n" +  //$NON-NLS-1$
        		"Copyright ©2011, Acme Controls\r\n" +  //$NON-NLS-1$
        		"All rights reserved"); //$NON-NLS-1$
        copyrightc2007TextPane.setEditable(false);
        		
        labellogo = new JLabel();
        labellogo.setBackground(Color.WHITE);
        labellogo.setOpaque(true);
        copyrightPanel.add(labellogo, BorderLayout.NORTH);
        labellogo.setIcon(SwingResourceManager.getIcon(About.class, "icon/Lhalogo.gif")); //$NON-NLS-1$

    }

	/**
	 * Ok disposes the dialog, which is the same end as the DISPOSE_ON_CLOSE setting gives the
	 * window close box.
	 */
	protected void okButton_actionPerformed(final ActionEvent e) {
		dispose();
	}

}
