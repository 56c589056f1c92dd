package za.co.tellalix.bacs.gui;

import java.util.Vector;

/**
 * A project path and its sections, kept in insertion order.
 */
public class ServerProjectNode {
	private String projectpath;
	private Vector<ServerProjectSection>sections;
	
	public ServerProjectNode(String spath){
		this.projectpath = spath;
		this.sections = new Vector<ServerProjectSection>();
	}
	
	public void addSection(String sname,String sip){
		sections.add(new ServerProjectSection(sname,sip));
	}
}
