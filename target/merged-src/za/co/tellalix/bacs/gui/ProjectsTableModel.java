package za.co.tellalix.bacs.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model of project file paths. Column 0 shows the file name part and column 1 the full path.
 */
public class ProjectsTableModel extends AbstractTableModel {

	private static final String[] columns = { "Project Name", "Project Path" };
	private List<String> project_list = new ArrayList<String>();

	public ProjectsTableModel() {
		super();
	}

	@Override
	public int getRowCount() {
		return this.project_list.size();
	}

	@Override
	public int getColumnCount() {
		return ProjectsTableModel.columns.length;
	}

	@Override
	public String getColumnName(int column) {
		return ProjectsTableModel.columns[column];
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		switch (columnIndex) {
		case 0: /* return project friendly name - file name */
			String spath = (String) project_list.get(rowIndex);
			File sfilepath = new File(spath);
			return sfilepath.getName();			
		case 1:
			return this.project_list.get(rowIndex);
		default:
			return null;
		}
	}

	public Class<? extends Object> getColumnClass(int c) {
		switch(c) {
			case 2 : 
				return Boolean.class;
			default :
				return String.class;
		}
	}
	
	/**
	 * Duplicates are detected by exact string equality. Two spellings of the same file both get
	 * added.
	 */
	public void addRow(String prj_path) {
		boolean bexist = false;
		bexist = checkProjectExist(prj_path);
		if (!bexist) {
			this.project_list.add(prj_path);
			fireTableDataChanged();
		}
	}

	/**
	 * Removes only the first matching path. It fires a change event even when nothing was removed.
	 */
	public void removeRow(String prj_path) {
		for(int i=0;i<project_list.size();i++) {
			if (project_list.get(i).equals(prj_path)) {
				project_list.remove(i);
				break;
			}
		}
		fireTableDataChanged();
	}

	public void removeAll() {
		this.project_list.clear();
		fireTableDataChanged();
	}
	
	@Override
	public boolean isCellEditable(int row, int column) {
		boolean nret = true;
		nret = false;
		return nret;
	}
	
	public boolean checkProjectExist(String prj_path) {
		boolean bret = false;
		for(int i=0;i<project_list.size();i++) {
			if (project_list.get(i).equals(prj_path)) {
				bret = true;
				break;
			}
		}
		return bret;
	}
	
	/**
	 * selectedrow must be a valid index, or remove() throws IndexOutOfBoundsException.
	 */
	public void deleteSelectedProject(int selectedrow) {
		project_list.remove(selectedrow);
		fireTableDataChanged();
	}

	/**
	 * Fires no table event, so a caller showing this model must refresh it afterwards.
	 */
	public void deleteSelectedProject(String prj_path) {
		for(int i=0;i<project_list.size();i++) {
			if (project_list.get(i).equals(prj_path)) {
				project_list.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Returns the live list. Changes made through it fire no table events.
	 */
	public List<String> getProject_list() {
		return project_list;
	}

}
