/*
 * Links the main Frame and the ProjectFrame and keeps the current project with the path it is
 * saved to. Most calls are forwarded to the Frame's sub-frames, while project-list changes go to
 * the ProjectFrame. It starts with an empty GraphChanges and a temp path. setProject swaps in a
 * loaded project, refreshes both network views and reconnects, and updateProject writes the
 * project to its path and adds that file to the project list.
 */
package za.co.tellalix.bacs;

import java.io.File;
import java.util.ArrayList;

import javax.swing.ImageIcon;

import za.co.tellalix.bacs.gui.DatabaseLogger;
import za.co.tellalix.bacs.gui.GraphChanges;
import za.co.tellalix.bacs.gui.NetworkViewFrame;
import za.co.tellalix.bacs.gui.ResetFrame;
import za.co.tellalix.bacs.net.Node;

/**
 * Wrapper class and container for projectframe and the data containers associated with it
 */
public class ProjectHandler {
	/**
	 * Main application frame; most methods here only forward to its sub-frames.
	 */
	private Frame frame;
	private ProjectFrame projectFrame;

	private GraphChanges project;
	/**
	 * Path updateProject writes to; it stays the temp file until setProject supplies a real path.
	 */
	private String sProjectFile;
	
	public ProjectHandler(Frame frame, ProjectFrame projFrame) {
		this.frame = frame;
		
		projectFrame = projFrame;
		
		project = new GraphChanges();
				
		sProjectFile = Main.getTempProjectPath() + "$$$tempProject";
		File tempfile = new File(sProjectFile);
		// Any leftover temp project file is deleted so the temp path starts with no file.
		if (tempfile.exists())
			tempfile.delete();
		frame.getNetworkViewFrame().setProjectTitleBackground(project,ProjectFrame.BLANK_IMAGE);
		
	}

	public void zoomOnlineDiffuser(Node node, int view) {
		frame.getNetworkViewFrame().zoomDiffuser(node, view);
	}

	public void zoomOfflineDiffuser(Node node, int view) {
		frame.getOfflineNetworkViewFrame().zoomDiffuser(node, view);
	}

	public void showVerify() {
		frame.showVerify();
	}
	
	public void setResetIgnoreDelay(int resetIngoreDelay) {
		frame.setResetIngoreDelay(resetIngoreDelay);
	}
	
	public NetworkViewFrame getNetworkViewFrame() {
		return frame.getNetworkViewFrame();
	}
	
	public NetworkViewFrame getOfflineNetworkViewFrame() {
		return frame.getOfflineNetworkViewFrame();
	}
	
	public ResetFrame getResetFrame() {
		return frame.getResetFrame();
	}
	
	public DatabaseLogger getDbLogger() {
		return frame.getDbLogger();
	}
	
	public void addToProject(String [] filestoadd ) {
		projectFrame.addToProject(filestoadd);
	}
	
	public void insertNewCell(String sparentfile, String sectionfile ) {
		projectFrame.insertNewCell(sparentfile,sectionfile);
	}	
	
	public void addserials(ArrayList<Node> nodes) {
		frame.getChartFrame().addserials(nodes);
	}
	
	public void showChart() {
		frame.showChart();
	}
	
	public void disconnect() {
		frame.getConnectFrame().disconnect(true);
	}
	
	/**
	 * Both overloads also make the main frame visible after changing the connection.
	 */
	public void setConnectionType_Connection(String[] sconnection, boolean bconnect) {
		frame.getConnectFrame().setConnectionType_Connection(sconnection,bconnect);
		frame.setVisible(true);
	}
	
	public void setConnectionType_Connection(String[] sconnection, String smcuport, String sserverip, String sserverport, boolean bconnect) {
		frame.getConnectFrame().setConnectionType_Connection(sconnection,smcuport,sserverip,sserverport,bconnect);
		frame.setVisible(true);
	}
	public void setProject(String sPath, GraphChanges project, ImageIcon background, boolean bconnect) {
		sProjectFile = sPath;
		this.project = project;
		frame.getNetworkViewFrame().setProjectTitleBackground(project, background);
		frame.getOfflineNetworkViewFrame().loadOfflineProjectGraph(project);
		frame.getOfflineNetworkViewFrame().setProjectTitleBackground(project,background);
		String[] sconnection = project.getMcuConnection();
		String smcuport = project.getMcuPort();
		String sserverip = project.getServerIp();
		String sserverport = project.getServerPort();
		// With the global server setting on, the project's own server address and port are
		// replaced by the global address and the RMI server port.
		if(Main.getProperties().isGlobalServerIpEnabled())
		{
			sserverip = Main.getProperties().getGlobalServerAddress();
			sserverport = Main.getProperties().getRmiServerPort();
		}
		// The old connection is dropped before the new settings are applied; bconnect then chooses
		// whether the online or offline view is shown.
		disconnect();
		setConnectionType_Connection(sconnection,smcuport,sserverip,sserverport,bconnect);
		if (!bconnect)
			frame.showFrame(frame.getOfflineNetworkViewFrame());
		else
			frame.showFrame(frame.getNetworkViewFrame());
	}

	public GraphChanges getProject() {
		return project;
	}

	public void updateProject() {
		// writeObject reports whether the write succeeded; only then is the file added to the
		// project list, so a failed write leaves that list unchanged.
		if ( ProjectFrame.writeObject(getProject(), sProjectFile) ) {
			String [] filestoadd = {sProjectFile};
			addToProject(filestoadd);
		}
	}

	public void enableProperties(boolean benable){
		frame.enableProperties(benable);
	}
	
	
	
}
