package za.co.tellalix.bacs.gui;

import javax.swing.JInternalFrame;

public class WallstatFrame extends JInternalFrame {

	public WallstatFrame() {
		// Hidden rather than disposed on close, so the frame can be reopened.
		setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
		setClosable(true);
		setTitle("Wallstat");
		setBounds(100, 100, 500, 375);

	}

}
