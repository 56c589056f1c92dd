/*
 * Shows a modal dialog that lists the nodes of one type found on one channel, each as a checkbox
 * row, so the user can choose which to keep. The caller fills it with setIdsList, shows it, and
 * then reads isFlashEnabled and getIdsToDisable. The check state lives in each FlashCheckBoxItem
 * rather than in the JList selection: the mouse listener flips it, the renderer draws it, and
 * Clear and All set it for every row. Update records the ids of unchecked rows and sets the flash
 * flag before closing, while Cancel closes without touching either.
 */
package za.co.tellalix.bacs.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.AnalogNode;
import za.co.tellalix.bacs.net.FlowNode;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.Loop;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.net.WallStatNode;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;

public class SelectFlashIdsDlg extends JDialog {
	List<NetworkCompareMessage> verifyList = new ArrayList<NetworkCompareMessage>();
	/**
	 * Filled only by setList; it is built below as a subclass that reports two fewer columns than
	 * NetworkErrorTableModel.
	 */
	private NetworkErrorTableModel tabModel;
	/**
	 * Becomes true only in okButton_ActionPerformed, so Cancel or closing the window leaves it
	 * false for isFlashEnabled.
	 */
	private Boolean bflash = false;
	/**
	 * Channel last passed to setIdsList; it is used to look up the channel's loops.
	 */
	private int ch_toflash;
	private JPanel panel_4;
	private JLabel idsLabel;
    private JButton allButton;
	private JPanel panel_3;
	private JPanel panel_2;
	private JScrollPane scrollPane;
	private JButton clearButton;
	private JButton cancelButton;
	private JButton okButton;
	private JPanel panel_1;
	private JList idsList;
	private JPanel panel;
	/**
	 * Every element is a FlashCheckBoxItem, and the mouse listener, renderer and button handlers
	 * all cast to that type, so nothing else may be added.
	 */
	private DefaultListModel idsListModel;
	/**
	 * Stays null until Update is pressed, and is then rebuilt from scratch on each press.
	 */
	private Vector<Integer> unselectedIds;
	
	/**
	 * Create the dialog.
	 */
	public SelectFlashIdsDlg(JFrame frame,boolean modal) {
		super(frame, modal);
		getContentPane().setLayout(new BorderLayout());
		setMinimumSize(new Dimension(350, 450));
		setTitle("Select Ids to Flash");
		
		tabModel = new NetworkErrorTableModel() {
		    public int getColumnCount() {
				return super.getColumnCount()-2;
		    }
		  };
        
		idsListModel = new DefaultListModel();
		
		panel = new JPanel();
		getContentPane().add(panel);
		panel.setName("panel");
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Row 0 holds the "Ids" label and row 1 holds the scrolling list.
		gridBagLayout.rowHeights = new int[] {7,0,0};
		gridBagLayout.columnWidths = new int[] {0,0};
		panel.setLayout(gridBagLayout);
		
                idsLabel = new JLabel();
                idsLabel.setText("Ids");
                GridBagConstraints gbc_nodeTypeLabel = new GridBagConstraints();
                gbc_nodeTypeLabel.gridx = 0;
                gbc_nodeTypeLabel.gridy = 0;
                panel.add(idsLabel, gbc_nodeTypeLabel);	
		
		scrollPane = new JScrollPane();
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		// Both weights are 1.0, so the scroll pane takes all extra space when the dialog grows
		// beyond its 350 by 450 minimum.
		gbc_scrollPane.weighty = 1.0;
		gbc_scrollPane.weightx = 1.0;
		gbc_scrollPane.gridy = 1;
		gbc_scrollPane.gridx = 0;
		panel.add(scrollPane, gbc_scrollPane);
		idsList = new JList(idsListModel);
        // A click flips the clicked item's own flag, so one click checks or unchecks a row
        // whatever the JList selection is.
        idsList.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent me){
                int selectedIndex = idsList.locationToIndex(me.getPoint());
                // locationToIndex gives -1 when there is no row to map the click to, for example
                // on an empty list, and the cast below would then fail.
                if (selectedIndex < 0) return;
                FlashCheckBoxItem item = (FlashCheckBoxItem) idsList.getModel().getElementAt(selectedIndex);
                // invert the selected item and repaint it
                item.setChecked(!item.isChecked());
                // Changing the item fires no model event, so the list has to be repainted to show
                // the new box state.
                idsList.repaint();
           }
         });
        idsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Draws each FlashCheckBoxItem as a checkbox that shows the item's flag.
        idsList.setCellRenderer(new CheckBoxRenderer());
		scrollPane.setViewportView(idsList);
		
		// Two-row grid placed in column 1 beside the list, in the same row as the scroll pane.
		panel_4 = new JPanel();
		GridLayout gridLayout = new GridLayout(2, 0);
		gridLayout.setVgap(5);
		gridLayout.setHgap(5);
		panel_4.setLayout(gridLayout);
		GridBagConstraints gbc_panel_4 = new GridBagConstraints();
		gbc_panel_4.gridy = 1;
		gbc_panel_4.gridx = 1;
		panel.add(panel_4,gbc_panel_4);		

		
		panel_1 = new JPanel();
		// Bottom button bar: Clear and All are packed on the left (WEST), Cancel and Update on the
		// right (EAST).
		getContentPane().add(panel_1, BorderLayout.SOUTH);
		panel_1.setName("panel_1");
		panel_1.setLayout(new BorderLayout());
		
		panel_2 = new JPanel();
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setVgap(0);
		panel_2.setLayout(flowLayout);
		panel_1.add(panel_2, BorderLayout.EAST);
		
		cancelButton = new JButton();
		cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	cancelButton_ActionPerformed(e);
            }
        });
		panel_2.add(cancelButton);
		cancelButton.setText("Cancel");
		
		okButton = new JButton();
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okButton_ActionPerformed(e);
			}
		});
		panel_2.add(okButton);
		okButton.setText("Update");
		
		panel_3 = new JPanel();
		FlowLayout flowLayout_1 = new FlowLayout();
		flowLayout_1.setVgap(0);
		panel_3.setLayout(flowLayout_1);
		panel_1.add(panel_3, BorderLayout.WEST);
		
		clearButton = new JButton();
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clearButton_ActionPerformed(e);
			}
		});
		panel_3.add(clearButton);
		clearButton.setText("Clear");
		
		allButton = new JButton();
		allButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				allButton_ActionPerformed(e);
			}
		});
		allButton.setText("All");
		panel_3.add(allButton);		
	}

    protected void cancelButton_ActionPerformed(ActionEvent e) {
    	// Closes without setting bflash or unselectedIds, so the caller sees flashing disabled.
    	dispose();
    }
    
    /**
     * Fills the list with the nodes of the given type on the given channel, sorted by id
     * @param ch channel to flash
     * @param ntype node type
     */
    public void setIdsList(int ch,int ntype){
       // Scans every loop on the channel, takes from each node group the node matching the type
       // code (1 wall stat, 2 analog, 3 interface, 6 flow; other codes add nothing), then adds
       // rows ordered by id. The rows are appended to the existing model, so earlier entries are
       // not cleared.
       ch_toflash=ch;	
       // Reads the controller currently selected in the global network model, so that must be set
       // before this is called.
       MasterController mc=Main.getNetworkModel().getCurrentMasterController();	
       int idx=1;
       int lpid=0;
       
       Vector<Node> sortNodes=new Vector<Node>();
       
       Vector<Loop> chlps=mc.getChannel(ch_toflash).getAllLoops();
       
       for(int i=0;i<chlps.size();i++){
	Loop currentlp=chlps.get(i);
	lpid=currentlp.getLoopId();
        // Only loops with a positive id are scanned; lpid > 0 already excludes -1.
        if ((lpid!=-1)&&(ch_toflash!=-1)&&(currentlp.getNumGroups(i) > 0)&&(lpid>0)){
            // A group that has no node of the requested type gives null and adds nothing.
            for(int l=0;l<currentlp.getNumGroups(0);l++){
                switch(ntype){
                    case 1:
                        WallStatNode wnode = currentlp.getNodeGroupIdx(l).getWallStatNode();
                        if (wnode != null){
                              sortNodes.add(wnode);
                        }
                        idx++;
                        break;
                    case 2:
                        AnalogNode anode = currentlp.getNodeGroupIdx(l).getAnalogNode();
                        if (anode != null){
                              sortNodes.add(anode);
                        }
                        idx++;
                        break;
                    case 3:
                        InterfaceNode inode = currentlp.getNodeGroupIdx(l).getInterfaceNode();
                        if (inode != null){
                              sortNodes.add(inode);
                        }
                        idx++;
                        break;
                    case 6:
                        FlowNode fnode = currentlp.getNodeGroupIdx(l).getFlowNode();
                        if (fnode != null){
                              sortNodes.add(fnode);
                        }
                        idx++;
                        break;
                    default:
                        break;				
                 }			
             }		
         }			
     }
      // Sorts by picking, for each id from 1 to 15, the first collected node with that id. For
      // example, nodes with ids 5, 2, 5 and 20 give rows 2 and 5: the second node with id 5 and
      // the node with id 20 are never listed.
      if(sortNodes.size() >0){
          for(int j=1;j < 16;j++){	  
    	     for(Node tstnode: sortNodes){
    		if(tstnode.getId()==j){
                    idsListModel.addElement(new FlashCheckBoxItem(tstnode));
    		    break;
    		} 
	     }
         }  
      }
    }
    
    /**
     * clears selected 
     * @param e
     */
    protected void clearButton_ActionPerformed(ActionEvent e) {
	FlashCheckBoxItem cbi;	
        // Unchecks every row; the order of the loop does not matter.
        for (int i=idsListModel.getSize()-1; i >=0; i--) {
           cbi = (FlashCheckBoxItem)idsListModel.getElementAt(i);
           cbi.setChecked(false);
        }
        // Repainting the whole dialog also repaints the list, since the items changed without
        // firing a model event.
        repaint();        
    }
    
    /**
     * checks all
     * @param e
     */
    protected void allButton_ActionPerformed(ActionEvent e) {
    	FlashCheckBoxItem cbi;
    	for (int i=0; i < idsListModel.getSize(); i++) {
    		cbi = (FlashCheckBoxItem)idsListModel.getElementAt(i);
    		cbi.setChecked(true);
    	}
    	repaint();
    }
    
    /**
     * Collects the ids of the unchecked nodes and enables flashing
     * @param e
     */
    protected void okButton_ActionPerformed(ActionEvent e) {
      FlashCheckBoxItem cbi;
      unselectedIds=new Vector<Integer>();
      // Walks from the last row to the first, so the ids come out in descending order. For
      // example, rows 2, 5 and 9 with only 5 checked give [9, 2].
      for (int i=idsListModel.getSize()-1; i >=0; i--) {
          cbi = (FlashCheckBoxItem)idsListModel.getElementAt(i);
          if(!cbi.isChecked()){
    	     Node node=cbi.getNode();
    	     unselectedIds.add(node.getId());
          }
      }
      // The flag is set before dispose so the caller sees it once the modal dialog returns.
      bflash=true;	
      dispose();
    }
    
    public void setList(List<NetworkCompareMessage> lerrors){
       // Passes the comparison messages on to the hidden-column table model.
       tabModel.initialize(lerrors);	
    }
    /**
     * Check box item holding a node
     */
    class FlashCheckBoxItem {
        private boolean isChecked;
        private Node node;
        
        public FlashCheckBoxItem(Node in) {
            isChecked = false;
            this.node=in;
        }
        
        public boolean isChecked () {
           return isChecked;
        }
        
        public void setChecked(boolean value) {
           isChecked = value;
        }
        
        public Node getNode(){
           return this.node;	
        }
     }

     /**
      * Check box renderer 
      */
     private class CheckBoxRenderer extends JCheckBox implements ListCellRenderer {
        public CheckBoxRenderer() {
           // The colours are looked up once from the look and feel at construction, so the same
           // two colours are used for every row.
           setBackground(UIManager.getColor("List.textBackground"));
           setForeground(UIManager.getColor("List.textForeground"));
        }

        /**
         * The fourth parameter is the list's selection flag and is ignored; the box is drawn from
         * the item's own flag.
         */
        public Component getListCellRendererComponent(
           JList listBox, Object obj, int currentindex,
           boolean isChecked, boolean hasFocus) {
           FlashCheckBoxItem cb = (FlashCheckBoxItem) obj;
           setSelected(cb.isChecked());
           Node nd=cb.getNode();
           // An empty serial number shows as "Unknown"; otherwise the row shows the serial and
           // firmware revision.
           if(nd.getSerialNo().length() > 0){
              setText("Serial: "+nd.getSerialNo()+" Firmware Version: "+nd.getRevision());
           }else{
        	  setText("Unknown");
           }
            
           // One component is reused for every cell, so each call must set both the checked state
           // and the text.
           return this;
        }
      }
     
     /**
      * True only after Update was pressed.
      */
     public Boolean isFlashEnabled(){
    	 return bflash;
     }
     
     /**
      * @return ids of the nodes that were left unchecked
      */
     public Vector<Integer> getIdsToDisable(){
    	 // Null if Update was never pressed, so check isFlashEnabled first.
    	 return unselectedIds;
     }
}
