/*
 * Builds an internal frame where the user picks node types, columns, status-bit filters, serials
 * and a time window, then turns those choices into SQL queries on the logger tables and either
 * charts the rows with JFreeChart or exports them to an Excel workbook or a text file. The Update
 * button and the auto-update timer go through updateChartFrame to a ChartWorker. The worker calls
 * querystringchange, which builds and runs one query per table or serial and feeds each result set
 * through createLineDataset, then builds the chart; done installs it in chartPanel on the event
 * thread. The fields monitor, chartdcd, statusdata and workbook are shared across these steps, and
 * background code reaches Swing only through onEdt.
 */
package za.co.tellalix.bacs.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ProgressMonitor;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

import jxl.Workbook;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DatasetGroup;
import org.jfree.ui.RectangleInsets;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.util.DevLog;

/**
 * Every Swing component is created in the constructor. The query methods read the components'
 * selected state directly, so changing what a box means requires matching changes in
 * querystringchange and createLineDataset.
 */
public class ChartFrame extends JInternalFrame {
    private JComboBox autoupdate_comboBox;
    private JPanel panel_2;
    private JPanel panel_4;
    private JPanel panel_3;
    /**
     * The Y-range controls are static so the static updateChart can read them. Each new ChartFrame
     * reassigns them, so charts in every frame use the range fields of the most recently built
     * frame.
     */
    private static JCheckBox rangeCheckBox;
    private static JTextField maxtextField;
    private JLabel maxLabel;
    private static JTextField mintextField;
    private JLabel minLabel;
    private JTextArea querytextArea;
    private JScrollPane scrollPane_1;
    private JScrollPane scrollPane;
    private JCheckBox flowflowCheckBox;
    private JCheckBox nowCheckBox;

    /**
     * Runs the zone export in querystringChLp off the event thread. It reports to the
     * ProgressMonitor that exportChartFrame assigns to monitor just before calling execute.
     */
    private class ChartQueryChLpWorker extends SwingWorker<Boolean, Integer> {

	@Override
	protected Boolean doInBackground() throws Exception {
	    monitor.setNote("Export zones");
	    monitor.setProgress(0);
	    querystringChLp();
	    return null;
	}

	@Override
	protected void done() {
	    // done runs on the event thread. Setting progress to 100 reaches the monitor's maximum,
	    // and a ProgressMonitor closes its dialog when that happens.
	    monitor.setProgress(100);
	}
    }

    /**
     * Runs the zone flow export in querystringZoneFlow in the background. It uses the monitor that
     * exportZoneFlow creates just before execute.
     */
    private class ChartQueryZoneFlowWorker extends SwingWorker<Boolean, Integer> {

	@Override
	protected Boolean doInBackground() throws Exception {
	    monitor.setNote("Export Zones flow");
	    monitor.setProgress(0);
	    querystringZoneFlow();
	    return null;
	}

	@Override
	protected void done() {
	    monitor.setProgress(100);
	}
    }

    /**
     * Runs the query and builds the chart off the event thread so the frame stays responsive. Only
     * done touches chartPanel, and it does so on the event thread; query code that must change
     * Swing state goes through onEdt.
     */
    private class ChartWorker extends SwingWorker<Boolean, Integer> {

 	@Override
 	protected Boolean doInBackground()  {
 	  // querystringchange reads the current boxes, lists and spinners. It returns one dataset for
 	  // each table or selected serial that produced rows, plus the merged status dataset when that
 	  // has rows.
 	  chartdcd = querystringchange();
 	  max = chartdcd.size();
 		 
 	  // The list is empty when no type is ticked, nothing matched, or the export file already
 	  // existed. In that case chart becomes null and done clears the panel.
 	  if (chartdcd.size()>0)
 	  {
 		// The first dataset seeds the chart as dataset 0. The loop below sets index 0 again to the
 		// same dataset, so the seed and the loop stay consistent.
 		chart = ChartFactory.createLineChart("Diffuser network log display", "Date Timestamp", " ", chartdcd.get(0), PlotOrientation.VERTICAL, true, true, false);
 		chart.setBorderVisible(false);

 		// get a reference to the plot for further customisation...
 		CategoryPlot plot = (CategoryPlot) chart.getCategoryPlot();
 		plot.setAxisOffset(new RectangleInsets(5.0D, 5D, 5D, 5D));
 		
 		// Each row's category is a full timestamp string, so the tick labels are hidden. The
 		// DOWN_45 label positions set in the loop only take effect if the labels are shown again.
 		plot.getDomainAxis().setTickLabelsVisible(false);
 		ValueAxis axis2 = null;
 		monitor.setNote("Drawing chart");
 		monitor.setProgress(50);

 		for (int i=0; i<chartdcd.size();i++)
 		{
 		    
 			plot.setDataset(i, chartdcd.get(i));
 		    CategoryAxis domainAxis = plot.getDomainAxis();
 		    domainAxis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_45);
 	
 		    plot.mapDatasetToRangeAxis(i, i);  //each dataset gets its own y-axis
 		    ValueAxis axis = null;
 		    // The group ID that querystringchange stamps on each dataset chooses the axis. EVENT
 		    // values 0 to 3 show as the four event names. STATUS values land on the label at the
 		    // same index, for example 1 on isTemp and 7 on isOC. Every other group gets a numeric
 		    // axis.
 		    if (chartdcd.get(i).getGroup().getID().equals("EVENT"))
 		    {
 		    	axis = new SymbolAxis("", new String[] {"None", "Reset", "MF", "OC"});
 		    	((SymbolAxis)axis).setGridBandsVisible(false);

 		    }else
 		    if (chartdcd.get(i).getGroup().getID().equals("STATUS"))
 		    {
 		    	axis = new SymbolAxis("", new String[] { "", "isTemp", "isCO", "isSP1", "isSP2", "", "IsFahr", "isOC", "isMF", "isHeating", "isCooling", "isHeat", "isHeatMax", "isMotorMan", "isHeaterMan", "isMotorDis", "isHeaterDis"});
		    }
 		    else
 		    {
 		    	axis = new NumberAxis("");
 		    	// With Set Y Range ticked, every numeric axis gets the same fixed range taken from
 		    	// the Min and Max fields. Symbol axes keep their own scale.
 		    	if (rangeCheckBox.isSelected())
 		    	{
 		    		axis.setAutoRange(false);
		    		try
		    		{
		    			double maxrange = Double.parseDouble(maxtextField.getText());
		    			double minrange = Double.parseDouble(mintextField.getText());
		    			axis.setRange(new Range(minrange, maxrange));
		    		}catch (NumberFormatException e)
		    		{
		    			e.printStackTrace();
		    			axis.setRange(new Range(0, 100));
		    		}

 		    	}
 		    }
 		    plot.setRangeAxis(i, axis);
 		    // Each dataset gets its own renderer, so every axis index has a drawing style and a
 		    // tooltip generator that shows the series, category and value under the pointer.
 		    LineAndShapeRenderer renderer2 = new LineAndShapeRenderer();
 		    renderer2.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
 		    plot.setRenderer(i, renderer2);
    		      
 		 }

 	     plot.setBackgroundPaint(Color.lightGray);
 	     plot.setDomainGridlinePaint(Color.white);
 	     plot.setRangeGridlinePaint(Color.white);

 	     // getRenderer() returns the index-0 renderer, which the loop made a LineAndShapeRenderer,
 	     // so both checks pass for it. The other datasets keep their renderer defaults.
 	     CategoryItemRenderer r = plot.getRenderer();
 	     if (r instanceof CategoryItemRenderer) {
 	       CategoryItemRenderer renderer = r;
 	       renderer.setSeriesVisible(0, true);
 	     }

 	     if (r instanceof LineAndShapeRenderer) {
 	       LineAndShapeRenderer renderer = (LineAndShapeRenderer) r;
 	      renderer.setBaseShapesVisible(true);
 		}
 	  }else
 		  chart = null;
 		return true;
 	}

 	
 	@Override
 	protected void done() {
 
 	       // done runs on the event thread after doInBackground returns, so the new chart, or null
 	       // to clear the panel, is installed without racing the query thread.
 	       chartPanel.setChart(chart); 
 	   	repaint();
 		validate();
	    monitor.setProgress(100);
 	}

        /**
         * Holds the dataset count from the latest run, which process prints alongside each chunk
         * it receives.
         */
        int max=0;

 	@Override
 	   protected void process(List<Integer> chunks) {
 	      for (Integer i : chunks) {
		     System.out.println("Chart "+ i + " of " + max);
		  }
 	}
     };

     /**
      * Show Chart and Export: share this group, so at most one of them is ticked. A run therefore
      * either charts or exports, although querystringchange checks each box on its own.
      */
     private ButtonGroup buttonGroup = new ButtonGroup();
     private JButton browseButton;
     private JCheckBox flowcheckBox;
     private JButton clearButton;
     private JComboBox andorcomboBox;
     private JListMutable intrflist;
     private JListMutable flowlist;
     private JListMutable ctrllist;
     /**
      * Static like the range fields, so every frame shares the same serial lists. The constructor
      * and allClear leave a single "" placeholder in each model, and addserials relies on index 0
      * existing.
      */
     private static DefaultMutableListModel ctrllistModel;
     private static DefaultMutableListModel intrflistModel;
     private static DefaultMutableListModel flowlistModel;
     private JCheckBox isfahrenheitCheckBox;
     private JCheckBox ismotorfaultCheckBox;
     private JCheckBox ismotorocCheckBox;
     private JCheckBox isheaterdisCheckBox;
     private JCheckBox ismotordisCheckBox;
     private JCheckBox isheatermanCheckBox;
     private JCheckBox ismotormanCheckBox;
     private JCheckBox isheatmaxCheckBox;
     private JCheckBox isheatCheckBox;
     private JCheckBox iscoCheckBox;
     private JCheckBox iscoolingCheckBox;
     private JCheckBox isheatingCheckBox;
     private JCheckBox issp2CheckBox;
     private JCheckBox issp1CheckBox;
     private JCheckBox istempCheckBox;
     private JLabel statusLabel;
     private JCheckBox statusCheckBox;
     private JCheckBox showChartCheckBox;
     private JTextField exportfiletextField;
     private JCheckBox exportCheckBox;
     private JCheckBox allSerialsCheckBox;
     private JSeparator separator_5;
     private JLabel whereLabel;
     private JSeparator separator_2;
     private JSeparator separator_6;
     private JCheckBox chlpCheckBox;
     private JLabel selectLabel;
     private JCheckBox eventsCheckBox;
     private JSeparator separator_4;
     private JCheckBox activespCheckBox;
     private JCheckBox sp2CheckBox;
     private JCheckBox sp1CheckBox;
     private JCheckBox cotempCheckBox;
     private JCheckBox spacetempCheckBox;
     private JCheckBox outCheckBox;
     private JCheckBox maxCheckBox;
     private JCheckBox posCheckBox;
     private JCheckBox motorgotoCheckBox;
     private JCheckBox motormaxCheckBox;
     private JCheckBox motorminCheckBox;
     private JSeparator separator;
     private JLabel showInChartLabel;
     private JCheckBox controllerCheckBox;
     private JCheckBox interfaceCheckBox;
     private JLabel endTimeLabel;
     private JLabel dateLabel;
     private JPanel panel_1;
     private JSpinner spinner__endtime;
     private JSpinner spinner_starttime;
     private JPanel panel;
     private ChartPanel chartPanel;
     private JSplitPane splitPane;
     private JButton updateButton;
     private JToolBar toolBar;
     private JFreeChart chart;
     /**
      * Holds the datasets from the last query, in the order querystringchange added them. A
      * dataset's position in this list is also its plot dataset, renderer and range axis index.
      */
     private ArrayList<CategoryDataset> chartdcd;
     /**
      * Collects status-bit points from every table during one querystringchange. It is reset to
      * null at the start and appended as a single STATUS dataset at the end, so controller and
      * interface bits share one set of series.
      */
     private DefaultCategoryDataset statusdata;
     /**
      * Replaced with a fresh chooser, carrying the .xls filter, on every browse.
      */
     private JFileChooser fileChooser = null;
     private JCheckBox flownecksizeCheckBox;
     private JCheckBox flowtempCheckBox;
     private JCheckBox flowpressureCheckBox;
     private JCheckBox flowsensorCheckBox;
	/**
	 * Shared by all workers and by the query code. Each update or export replaces it with a new
	 * ProgressMonitor before starting its worker, and querystringchange and createLineDataset
	 * write notes and progress to whichever monitor is current.
	 */
	private ProgressMonitor monitor;
	/**
	 * The worker references are kept so the next request can check isDone before starting another
	 * run of the same kind.
	 */
	private ChartQueryChLpWorker zonesexport_worker;
	private ChartQueryZoneFlowWorker zoneflowexport_worker;
	private Timer autoupdatetimer;
	private ChartWorker worker;
	private JCheckBox occupancyDiffCtrlCheckBox;
	private JCheckBox occupancyWallstatCheckBox;

	/**
	 * Open only from its creation near the start of querystringchange until write and close near
	 * the end, and only when exporting to an .xls name.
	 */
	private WritableWorkbook workbook;

    /**
     * Builds the left query panel inside a scroll pane and the chart panel on the right, then runs
     * an initial query while nothing is selected, so the frame opens with an empty chart.
     */
    public ChartFrame(String stitle) {
	setTitle(stitle);
	setResizable(true);
	setMaximizable(true);
	setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
	setClosable(true);
        setBounds(100, 100, 797, 845);

        toolBar = new JToolBar();
        getContentPane().add(toolBar, BorderLayout.NORTH);

        splitPane = new JSplitPane();
        splitPane.setOneTouchExpandable(true);
        getContentPane().add(splitPane, BorderLayout.CENTER);

        panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setMinimumSize(new Dimension(300, 800));
        panel.setAutoscrolls(true);
        splitPane.setLeftComponent(panel);

        scrollPane = new JScrollPane();
        scrollPane.setAutoscrolls(true);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        panel.add(scrollPane);

        panel_1 = new JPanel();
        scrollPane.setViewportView(panel_1);
        panel_1.setAutoscrolls(true);
        final GridBagLayout panel_1Layout = new GridBagLayout();
        panel_1Layout.columnWidths = new int[] {0,7,7};
        panel_1Layout.rowHeights = new int[] {7,7,0,7,0,7,7,7,7,7,7,7,7,7,7,7,7,0,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7};
        panel_1.setLayout(panel_1Layout);

        showChartCheckBox = new JCheckBox();
        buttonGroup.add(showChartCheckBox);
        showChartCheckBox.setSelected(true);
        showChartCheckBox.setText("Show Chart");
        final GridBagConstraints gridBagConstraints_9 = new GridBagConstraints();
        gridBagConstraints_9.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_9.anchor = GridBagConstraints.WEST;
        gridBagConstraints_9.gridy = 1;
        gridBagConstraints_9.gridx = 0;
        panel_1.add(showChartCheckBox, gridBagConstraints_9);

        panel_2 = new JPanel();
        final GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridx = 2;
        panel_1.add(panel_2, gridBagConstraints);

        this.rangeCheckBox = new JCheckBox();
        panel_2.add(rangeCheckBox);
        rangeCheckBox.setText("Set Y Range");

        JButton flowexportButton = new JButton();
        flowexportButton.setText("FlowExport");
        // FlowExport and AutoExport start background exports over the current time window. Those
        // exports ignore the Show Chart and Export: boxes and the column choices.
        flowexportButton.addActionListener(new ActionListener() {
        	@Override
			public void actionPerformed(ActionEvent e) {
        		exportZoneFlow(e);
        	}
        });
        final GridBagConstraints gridBagConstraints_4 = new GridBagConstraints();
        gridBagConstraints_4.insets = new Insets(5, 5, 5, 5);
        gridBagConstraints_4.gridy = 4;
        gridBagConstraints_4.gridx = 1;
        panel_1.add(flowexportButton, gridBagConstraints_4);


        JButton exportButton = new JButton();
        exportButton.addActionListener(new ActionListener() {
        	@Override
			public void actionPerformed(ActionEvent e) {
        		exportChartFrame(e);
        	}
        });
        exportButton.setHorizontalTextPosition(SwingConstants.LEFT);
        exportButton.setHorizontalAlignment(SwingConstants.LEFT);
        exportButton.setText("AutoExport");
        final GridBagConstraints gridBagConstraints_4_1 = new GridBagConstraints();
        gridBagConstraints_4_1.insets = new Insets(5, 5, 5, 5);
        gridBagConstraints_4_1.gridy = 4;
        gridBagConstraints_4_1.gridx = 2;
        panel_1.add(exportButton, gridBagConstraints_4_1);

        updateButton = new JButton();
        final GridBagConstraints gridBagConstraints_4_2 = new GridBagConstraints();
        gridBagConstraints_4_2.insets = new Insets(5, 5, 5, 5);
	gridBagConstraints_4_2.gridy = 1;
	gridBagConstraints_4_2.gridx = 2;
	panel_1.add(updateButton, gridBagConstraints_4_2);
	updateButton.setText("Update");
	updateButton.setActionCommand("Update");
	// The button's action command must stay "Update", because updateChartFrame acts on no other
	// command.
	updateButton.addActionListener(new ActionListener() {
	    public void actionPerformed(final ActionEvent e) {
		updateChartFrame(e);

	    }
	});

        // Calls updateChartFrame periodically once the auto-update combo selects an interval. A
        // tick that arrives while the previous chart worker is still running does nothing.
        autoupdatetimer = new Timer(60000, new ActionListener(){

		public void actionPerformed(ActionEvent e) {
			autoupdate_timer_actionPerformed(e);}

        });
        // The timer's events must carry the same "Update" command as the button's, or
        // updateChartFrame would ignore them.
        autoupdatetimer.setActionCommand("Update");


	autoupdate_comboBox = new JComboBox<String>();
	autoupdate_comboBox.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// Index n selects an n-minute period, so index 3 sets 3*60000 = 180000 ms, and index 0
		// stops the timer. Calling setDelay and then start on a running Timer keeps it running
		// with the new period.
		switch (autoupdate_comboBox.getSelectedIndex()){
		case 0:
		    autoupdatetimer.stop();
		    break;
		case 1:
		    autoupdatetimer.setDelay(1*60000);
		    autoupdatetimer.start();
		    break;
		case 2:
		    autoupdatetimer.setDelay(2*60000);
		    autoupdatetimer.start();
		    break;
		case 3:
		    autoupdatetimer.setDelay(3*60000);
		    autoupdatetimer.start();
		    break;
		case 4:
		    autoupdatetimer.setDelay(4*60000);
		    autoupdatetimer.start();
		    break;
		case 5:
		    autoupdatetimer.setDelay(5*60000);
		    autoupdatetimer.start();
		    break;
		}
	    }
	});
	autoupdate_comboBox.setModel(new DefaultComboBoxModel<String>(new String[] {"Off", "1 minute", "2 minute", "3 minute", "4 minute", "5 minute"}));
	// Selecting index 0 fires the listener once, which stops the timer before it has ever started.
	autoupdate_comboBox.setSelectedIndex(0);
	GridBagConstraints gbc_autoupdate_comboBox = new GridBagConstraints();
	gbc_autoupdate_comboBox.gridx = 3;
	gbc_autoupdate_comboBox.gridy = 1;
	panel_1.add(autoupdate_comboBox, gbc_autoupdate_comboBox);

        panel_3 = new JPanel();
        final GridBagConstraints gridBagConstraints_2 = new GridBagConstraints();
        gridBagConstraints_2.insets = new Insets(5, 5, 5, 5);
        gridBagConstraints_2.fill = GridBagConstraints.BOTH;
        gridBagConstraints_2.gridy = 2;
        gridBagConstraints_2.gridx = 0;
        panel_1.add(panel_3, gridBagConstraints_2);

        minLabel = new JLabel();
        panel_3.add(minLabel);
        minLabel.setText("Min:");

        this.mintextField = new JTextField();
        panel_3.add(mintextField);
        mintextField.setColumns(3);
        // The defaults of 0 and 100 match the range used when either field fails to parse.
        mintextField.setText("0");

        panel_4 = new JPanel();
        final GridBagConstraints gridBagConstraints_3 = new GridBagConstraints();
        gridBagConstraints_3.fill = GridBagConstraints.BOTH;
        gridBagConstraints_3.insets = new Insets(5, 5, 5, 5);
        gridBagConstraints_3.gridy = 2;
        gridBagConstraints_3.gridx = 1;
        panel_1.add(panel_4, gridBagConstraints_3);

        maxLabel = new JLabel();
        panel_4.add(maxLabel);
        maxLabel.setText("Max:");

        this.maxtextField = new JTextField();
        panel_4.add(maxtextField);
        maxtextField.setColumns(3);
        maxtextField.setText("100");

        this.exportfiletextField = new JTextField();
        exportfiletextField.setMargin(new Insets(5, 0, 5, 0));
        exportfiletextField.setPreferredSize(new Dimension(50, 0));
        exportfiletextField.setMaximumSize(new Dimension(0, 0));
        // Starts with the last export path saved in the properties. browseButton_ActionPerformed
        // updates both the field and the saved value.
        exportfiletextField.setText(Main.getProperties().getLastDbExp());

        final GridBagConstraints exportptext = new GridBagConstraints();
        exportptext.fill = GridBagConstraints.BOTH;
        exportptext.weightx = 0;
	exportptext.insets = new Insets(5, 5, 5, 5);
	exportptext.gridy = 3;
	exportptext.gridx = 1;
        panel_1.add(exportfiletextField, exportptext);

        browseButton = new JButton();
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                browseButton_ActionPerformed(e);
            }
        });
        browseButton.setMargin(new Insets(2, 14, 2, 14));
        browseButton.setText("Browse");
        final GridBagConstraints gridBagConstraints_29 = new GridBagConstraints();
        gridBagConstraints_29.insets = new Insets(5, 5, 5, 5);
        gridBagConstraints_29.gridy = 3;
        gridBagConstraints_29.gridx = 2;
        panel_1.add(browseButton, gridBagConstraints_29);

        exportCheckBox = new JCheckBox();
        buttonGroup.add(exportCheckBox);
        exportCheckBox.setText("Export:");
        final GridBagConstraints gridBagConstraints_30 = new GridBagConstraints();
        gridBagConstraints_30.anchor = GridBagConstraints.WEST;
        gridBagConstraints_30.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_30.gridy = 3;
        gridBagConstraints_30.gridx = 0;
        panel_1.add(exportCheckBox, gridBagConstraints_30);

        showInChartLabel = new JLabel();
        showInChartLabel.setText("FROM");
        final GridBagConstraints gridBagConstraints_31 = new GridBagConstraints();
        gridBagConstraints_31.anchor = GridBagConstraints.WEST;
        gridBagConstraints_31.insets = new Insets(5, 5, 5, 5);
        gridBagConstraints_31.gridx = 0;
        gridBagConstraints_31.gridy = 5;
	panel_1.add(showInChartLabel, gridBagConstraints_31);

        separator = new JSeparator();
        final GridBagConstraints gridBagConstraints_36 = new GridBagConstraints();
        gridBagConstraints_36.fill = GridBagConstraints.BOTH;
        gridBagConstraints_36.gridwidth = 4;
        gridBagConstraints_36.gridy = 6;
        gridBagConstraints_36.gridx = 0;
        panel_1.add(separator, gridBagConstraints_36);

        // cbNodeTypeSelect routes clicks by action command, not by label, so the command
        // "TempSensor" here is what enables the controller column boxes.
        controllerCheckBox = new JCheckBox();
        controllerCheckBox.setMargin(new Insets(0, 2, 0, 2));
        controllerCheckBox.setText("TempSensor");
        controllerCheckBox.setActionCommand("TempSensor");
        controllerCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                cbNodeTypeSelect(e);
            }
        });
        final GridBagConstraints gridBagConstraints_37 = new GridBagConstraints();
        gridBagConstraints_37.fill = GridBagConstraints.BOTH;
        gridBagConstraints_37.gridy = 7;
        gridBagConstraints_37.gridx = 1;
        panel_1.add(controllerCheckBox, gridBagConstraints_37);

        interfaceCheckBox = new JCheckBox();
        interfaceCheckBox.setMargin(new Insets(0, 2, 0, 2));
        interfaceCheckBox.setText("Diffuser Controller");
        interfaceCheckBox.setActionCommand("Diffuser Controller");
        interfaceCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
              cbNodeTypeSelect(e);
            }
        });
        final GridBagConstraints gridBagConstraints_38 = new GridBagConstraints();
        gridBagConstraints_38.fill = GridBagConstraints.BOTH;
        gridBagConstraints_38.gridx = 0;
        gridBagConstraints_38.gridy = 7;
        panel_1.add(interfaceCheckBox, gridBagConstraints_38);

        flowsensorCheckBox = new JCheckBox();
        flowsensorCheckBox.setText("FlowSensor");
        // No action command is set, so the event carries the button text "FlowSensor", which
        // cbNodeTypeSelect matches.
        flowsensorCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                cbNodeTypeSelect(e);
            }
        });
        final GridBagConstraints gridBagConstraints_37_2 = new GridBagConstraints();
        gridBagConstraints_37_2.gridy = 7;
        gridBagConstraints_37_2.gridx = 2;
        panel_1.add(flowsensorCheckBox, gridBagConstraints_37_2);

        eventsCheckBox = new JCheckBox();
        eventsCheckBox.setMargin(new Insets(0, 2, 0, 2));
        eventsCheckBox.setText("Events");
        eventsCheckBox.setActionCommand("Events");
        eventsCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                cbNodeTypeSelect(e);
            }
        });
        final GridBagConstraints gridBagConstraints_33_1 = new GridBagConstraints();
        gridBagConstraints_33_1.anchor = GridBagConstraints.WEST;
        gridBagConstraints_33_1.gridy = 7;
        gridBagConstraints_33_1.gridx = 3;
        panel_1.add(eventsCheckBox, gridBagConstraints_33_1);

        separator_4 = new JSeparator();
        final GridBagConstraints gridBagConstraints_36_1 = new GridBagConstraints();
        gridBagConstraints_36_1.fill = GridBagConstraints.BOTH;
        gridBagConstraints_36_1.gridwidth = 4;
        gridBagConstraints_36_1.gridy = 8;
        gridBagConstraints_36_1.gridx = 0;
        panel_1.add(separator_4, gridBagConstraints_36_1);

        selectLabel = new JLabel();
        selectLabel.setText("SELECT");
        final GridBagConstraints gridBagConstraints_39 = new GridBagConstraints();
        gridBagConstraints_39.gridwidth = 2;
        gridBagConstraints_39.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_39.anchor = GridBagConstraints.WEST;
        gridBagConstraints_39.gridy = 9;
        gridBagConstraints_39.gridx = 0;
        panel_1.add(selectLabel, gridBagConstraints_39);

        separator_6 = new JSeparator();
        final GridBagConstraints gridBagConstraints_41 = new GridBagConstraints();
        gridBagConstraints_41.insets = new Insets(5, 0, 0, 0);
        gridBagConstraints_41.gridwidth = 4;
        gridBagConstraints_41.fill = GridBagConstraints.BOTH;
        gridBagConstraints_41.gridy = 10;
        gridBagConstraints_41.gridx = 0;
        panel_1.add(separator_6, gridBagConstraints_41);

        // Grid column 0 holds interface columns, column 1 controller columns and column 2 flow
        // columns. Each ticked box adds one column to its table's select list and one matching
        // heading.
        motorminCheckBox = new JCheckBox();
        motorminCheckBox.setMargin(new Insets(0, 2, 0, 2));
        motorminCheckBox.setText("MotorMin");
        final GridBagConstraints gridBagConstraints_45_7 = new GridBagConstraints();
        gridBagConstraints_45_7.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_45_7.anchor = GridBagConstraints.WEST;
        gridBagConstraints_45_7.gridy = 11;
        gridBagConstraints_45_7.gridx = 0;
        panel_1.add(motorminCheckBox, gridBagConstraints_45_7);

        spacetempCheckBox = new JCheckBox();
        spacetempCheckBox.setMargin(new Insets(0, 2, 0, 2));
        spacetempCheckBox.setText("SpaceTemp");
        final GridBagConstraints gridBagConstraints_46 = new GridBagConstraints();
        gridBagConstraints_46.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_46.anchor = GridBagConstraints.WEST;
        gridBagConstraints_46.gridy = 11;
        gridBagConstraints_46.gridx = 1;
        panel_1.add(spacetempCheckBox, gridBagConstraints_46);

        flowflowCheckBox = new JCheckBox();
        flowflowCheckBox.setMargin(new Insets(0, 2, 0, 2));
        flowflowCheckBox.setText("Flow");
        flowflowCheckBox.setVisible(true);
        final GridBagConstraints gridBagConstraints_46_1 = new GridBagConstraints();
        gridBagConstraints_46_1.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_46_1.anchor = GridBagConstraints.WEST;
        gridBagConstraints_46_1.gridx = 2;
        gridBagConstraints_46_1.gridy = 11;
        panel_1.add(flowflowCheckBox, gridBagConstraints_46_1);
        
        motormaxCheckBox = new JCheckBox();
        motormaxCheckBox.setMargin(new Insets(0, 2, 0, 2));
        motormaxCheckBox.setText("MotorMax");
        final GridBagConstraints gridBagConstraints_45 = new GridBagConstraints();
        gridBagConstraints_45.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_45.anchor = GridBagConstraints.WEST;
        gridBagConstraints_45.gridy = 12;
        gridBagConstraints_45.gridx = 0;
        panel_1.add(motormaxCheckBox, gridBagConstraints_45);

        cotempCheckBox = new JCheckBox();
        cotempCheckBox.setMargin(new Insets(0, 2, 0, 2));
        cotempCheckBox.setText("CoTemp");
        final GridBagConstraints gridBagConstraints_45_1 = new GridBagConstraints();
        gridBagConstraints_45_1.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_45_1.anchor = GridBagConstraints.WEST;
        gridBagConstraints_45_1.gridy = 12;
        gridBagConstraints_45_1.gridx = 1;
        panel_1.add(cotempCheckBox, gridBagConstraints_45_1);
        
        flownecksizeCheckBox = new JCheckBox();
        flownecksizeCheckBox.setText("NeckSize");
        final GridBagConstraints gridBagConstraints_45_1_1 = new GridBagConstraints();
        gridBagConstraints_45_1_1.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_45_1_1.anchor = GridBagConstraints.WEST;
        gridBagConstraints_45_1_1.gridy = 12;
        gridBagConstraints_45_1_1.gridx = 2;
        panel_1.add(flownecksizeCheckBox, gridBagConstraints_45_1_1);

        motorgotoCheckBox = new JCheckBox();
        motorgotoCheckBox.setMargin(new Insets(0, 2, 0, 2));
        motorgotoCheckBox.setText("MotorGoto");
        final GridBagConstraints gridBagConstraints_45_9 = new GridBagConstraints();
        gridBagConstraints_45_9.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_45_9.anchor = GridBagConstraints.WEST;
        gridBagConstraints_45_9.gridy = 13;
        gridBagConstraints_45_9.gridx = 0;
        panel_1.add(motorgotoCheckBox, gridBagConstraints_45_9);

        sp1CheckBox = new JCheckBox();
        sp1CheckBox.setMargin(new Insets(0, 2, 0, 2));
        sp1CheckBox.setText("Sp1");
        final GridBagConstraints gridBagConstraints_46_4 = new GridBagConstraints();
        gridBagConstraints_46_4.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_46_4.anchor = GridBagConstraints.WEST;
        gridBagConstraints_46_4.gridy = 13;
        gridBagConstraints_46_4.gridx = 1;
        panel_1.add(sp1CheckBox, gridBagConstraints_46_4);

        flowtempCheckBox = new JCheckBox();
        flowtempCheckBox.setText("Temp");
        final GridBagConstraints gridBagConstraints_47_1 = new GridBagConstraints();
        gridBagConstraints_47_1.anchor = GridBagConstraints.WEST;
        gridBagConstraints_47_1.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_47_1.gridy = 13;
        gridBagConstraints_47_1.gridx = 2;
        panel_1.add(flowtempCheckBox, gridBagConstraints_47_1);

        
        posCheckBox = new JCheckBox();
        posCheckBox.setMargin(new Insets(0, 2, 0, 2));
        posCheckBox.setText("MotorPos");
        final GridBagConstraints gridBagConstraints_45_4 = new GridBagConstraints();
        gridBagConstraints_45_4.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_45_4.anchor = GridBagConstraints.WEST;
        gridBagConstraints_45_4.gridy = 14;
        gridBagConstraints_45_4.gridx = 0;
        panel_1.add(posCheckBox, gridBagConstraints_45_4);

        sp2CheckBox = new JCheckBox();
        sp2CheckBox.setMargin(new Insets(0, 2, 0, 2));
        sp2CheckBox.setText("Sp2");
        final GridBagConstraints gridBagConstraints_46_2 = new GridBagConstraints();
        gridBagConstraints_46_2.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_46_2.anchor = GridBagConstraints.WEST;
        gridBagConstraints_46_2.gridy = 14;
        gridBagConstraints_46_2.gridx = 1;
        panel_1.add(sp2CheckBox, gridBagConstraints_46_2);

        flowpressureCheckBox = new JCheckBox();
        flowpressureCheckBox.setText("Pressure");
        final GridBagConstraints gridBagConstraints_47_1_1 = new GridBagConstraints();
        gridBagConstraints_47_1_1.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_47_1_1.anchor = GridBagConstraints.WEST;
        gridBagConstraints_47_1_1.gridy = 14;
        gridBagConstraints_47_1_1.gridx = 2;
        panel_1.add(flowpressureCheckBox, gridBagConstraints_47_1_1);

        
        maxCheckBox = new JCheckBox();
        maxCheckBox.setMargin(new Insets(0, 2, 0, 2));
        maxCheckBox.setText("HeaterMax");
        final GridBagConstraints gridBagConstraints_45_3 = new GridBagConstraints();
        gridBagConstraints_45_3.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_45_3.anchor = GridBagConstraints.WEST;
        gridBagConstraints_45_3.gridy = 15;
        gridBagConstraints_45_3.gridx = 0;
        panel_1.add(maxCheckBox, gridBagConstraints_45_3);
        
        activespCheckBox = new JCheckBox();
        activespCheckBox.setMargin(new Insets(0, 2, 0, 2));
        activespCheckBox.setText("ActiveSp");
        final GridBagConstraints gridBagConstraints_46_3 = new GridBagConstraints();
        gridBagConstraints_46_3.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_46_3.anchor = GridBagConstraints.WEST;
        gridBagConstraints_46_3.gridy = 15;
        gridBagConstraints_46_3.gridx = 1;
        panel_1.add(activespCheckBox, gridBagConstraints_46_3);

        outCheckBox = new JCheckBox();
        outCheckBox.setMargin(new Insets(0, 2, 0, 2));
        outCheckBox.setText("HeaterOut");
        final GridBagConstraints outCheckBoxConstraints = new GridBagConstraints();
        outCheckBoxConstraints.insets = new Insets(0, 5, 0, 0);
        outCheckBoxConstraints.anchor = GridBagConstraints.WEST;
        outCheckBoxConstraints.gridy = 16;
        outCheckBoxConstraints.gridx = 0;
        panel_1.add(outCheckBox, outCheckBoxConstraints);

        flowcheckBox = new JCheckBox();
        flowcheckBox.setText("Flow");
        final GridBagConstraints gridBagConstraints_47 = new GridBagConstraints();
        gridBagConstraints_47.anchor = GridBagConstraints.WEST;
        gridBagConstraints_47.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_47.gridy = 16;
        gridBagConstraints_47.gridx = 1;
        panel_1.add(flowcheckBox, gridBagConstraints_47);
        
        // The two Occupancy boxes query OCCUPANCYTABLE for the interface list and the controller
        // list respectively. Each runs only while its node type is also ticked.
        occupancyDiffCtrlCheckBox = new JCheckBox();
        occupancyDiffCtrlCheckBox.setText("Occupancy");
        final GridBagConstraints gridBagConstraints_47_2 = new GridBagConstraints();
        gridBagConstraints_47_2.anchor = GridBagConstraints.WEST;
        gridBagConstraints_47_2.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_47_2.gridy = 17;
        gridBagConstraints_47_2.gridx = 0;
        panel_1.add(occupancyDiffCtrlCheckBox, gridBagConstraints_47_2);
        
        occupancyWallstatCheckBox = new JCheckBox();
        occupancyWallstatCheckBox.setText("Occupancy");
        final GridBagConstraints gridBagConstraints_47_2_1 = new GridBagConstraints();
        gridBagConstraints_47_2_1.anchor = GridBagConstraints.WEST;
        gridBagConstraints_47_2_1.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_47_2_1.gridy = 17;
        gridBagConstraints_47_2_1.gridx = 1;
        panel_1.add(occupancyWallstatCheckBox, gridBagConstraints_47_2_1);

        // Status adds the STATUS column to the controller and interface queries and enables the
        // bit filters for whichever of those types are ticked.
        statusCheckBox = new JCheckBox();
        statusCheckBox.setMargin(new Insets(0, 2, 0, 2));
        statusCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                statusCheckBox_ActionPerformed(e);
            }
        });
        statusCheckBox.setText("Status");
        final GridBagConstraints statusCheckBoxConstraints = new GridBagConstraints();
        statusCheckBoxConstraints.insets = new Insets(0, 5, 0, 0);
        statusCheckBoxConstraints.anchor = GridBagConstraints.WEST;
        statusCheckBoxConstraints.gridy = 18;
        statusCheckBoxConstraints.gridx = 0;
        panel_1.add(statusCheckBox, statusCheckBoxConstraints);

        // Ch/Loop adds both CHANNEL and LOOP to the controller, interface and flow queries.
        chlpCheckBox = new JCheckBox();
        chlpCheckBox.setMargin(new Insets(0, 2, 0, 2));
        chlpCheckBox.setText("Ch/Loop");
        final GridBagConstraints gridBagConstraints_48_1 = new GridBagConstraints();
        gridBagConstraints_48_1.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints_48_1.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_48_1.anchor = GridBagConstraints.WEST;
        gridBagConstraints_48_1.gridy = 18;
        gridBagConstraints_48_1.gridx = 1;
        panel_1.add(chlpCheckBox, gridBagConstraints_48_1);

        separator_2 = new JSeparator();
        final GridBagConstraints gridBagConstraints_49 = new GridBagConstraints();
        gridBagConstraints_49.fill = GridBagConstraints.BOTH;
        gridBagConstraints_49.gridwidth = 4;
        gridBagConstraints_49.gridy = 19;
        gridBagConstraints_49.gridx = 0;
        panel_1.add(separator_2, gridBagConstraints_49);

        whereLabel = new JLabel();
        whereLabel.setText("WHERE");
        final GridBagConstraints whereLabelConstraints = new GridBagConstraints();
        whereLabelConstraints.insets = new Insets(0, 5, 5, 0);
        whereLabelConstraints.anchor = GridBagConstraints.WEST;
        whereLabelConstraints.gridy = 20;
        whereLabelConstraints.gridx = 0;
        panel_1.add(whereLabel, whereLabelConstraints);

        separator_5 = new JSeparator();
        final GridBagConstraints gridBagConstraints_5 = new GridBagConstraints();
        gridBagConstraints_5.gridwidth = 4;
        gridBagConstraints_5.fill = GridBagConstraints.BOTH;
        gridBagConstraints_5.gridy = 21;
        gridBagConstraints_5.gridx = 0;
        panel_1.add(separator_5, gridBagConstraints_5);

        dateLabel = new JLabel();
        final GridBagConstraints dateLabelConstraints = new GridBagConstraints();
        dateLabelConstraints.gridwidth = 2;
	dateLabelConstraints.weightx = 0.2;
        dateLabelConstraints.insets = new Insets(0, 5, 0, 0);
        dateLabelConstraints.anchor = GridBagConstraints.WEST;
        dateLabelConstraints.gridy = 22;
        dateLabelConstraints.gridx = 0;
	panel_1.add(dateLabel, dateLabelConstraints);
        dateLabel.setText("Start time");

        final SpinnerDateModel startmodel = new SpinnerDateModel();
        spinner_starttime = new JSpinner(startmodel);
        // The editor shows only minutes, but the Date still holds seconds, which addzeros writes
        // into the query.
        spinner_starttime.setEditor(new JSpinner.DateEditor(spinner_starttime," yyyy/MM/dd 'at' HH:mm"));

        // start one day back
        Date ddate = (Date) spinner_starttime.getValue();
        Calendar c = Calendar.getInstance();;
        c.setTime(ddate);
        // Calendar is lenient by default, so subtracting one from day 1 rolls back to the last day
        // of the previous month instead of failing.
        c.set(Calendar.DATE, (c.get(Calendar.DATE) -1));
        // The Date returned by getValue is changed in place and then set back, so the start
        // spinner opens one calendar day before construction time.
        ddate.setTime(c.getTimeInMillis());

        final JLabel lstart = new JLabel("Starting time:");
        spinner_starttime.setValue(ddate);
        lstart.setLabelFor(spinner_starttime);

        final GridBagConstraints starttimeConstraints = new GridBagConstraints();
        starttimeConstraints.gridwidth = 2;
        starttimeConstraints.fill = GridBagConstraints.BOTH;
        starttimeConstraints.gridy = 22;
        starttimeConstraints.gridx = 1;
        panel_1.add(spinner_starttime, starttimeConstraints);

        endTimeLabel = new JLabel();
        final GridBagConstraints gridBagConstraints_43 = new GridBagConstraints();
        gridBagConstraints_43.gridwidth = 2;
        gridBagConstraints_43.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_43.anchor = GridBagConstraints.WEST;
        gridBagConstraints_43.gridy = 23;
        gridBagConstraints_43.gridx = 0;
        panel_1.add(endTimeLabel, gridBagConstraints_43);
        endTimeLabel.setText("End time");


        final SpinnerDateModel endmodel = new SpinnerDateModel();
        spinner__endtime = new JSpinner(endmodel);
        spinner__endtime.setEditor(new JSpinner.DateEditor(spinner__endtime," yyyy/MM/dd 'at' HH:mm"));
        lstart.setLabelFor(spinner__endtime);

        final GridBagConstraints endtimeconstraints = new GridBagConstraints();;
        endtimeconstraints.gridwidth = 2;
        endtimeconstraints.insets = new Insets(0, 0, 0, 0);
        endtimeconstraints.fill = GridBagConstraints.BOTH;
        endtimeconstraints.gridy = 23;
        endtimeconstraints.gridx = 1;
        panel_1.add(spinner__endtime, endtimeconstraints);

        allSerialsCheckBox = new JCheckBox();
        allSerialsCheckBox.setMargin(new Insets(0, 2, 0, 2));
        allSerialsCheckBox.setText("All Serials");
        final GridBagConstraints gridBagConstraints_48 = new GridBagConstraints();
        gridBagConstraints_48.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_48.anchor = GridBagConstraints.WEST;
        gridBagConstraints_48.gridy = 24;
        gridBagConstraints_48.gridx = 0;
        panel_1.add(allSerialsCheckBox, gridBagConstraints_48);
        allSerialsCheckBox.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				allSerialsCBSelect(e);
			}
        	
        });

        clearButton = new JButton();
        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                clearButton_ActionPerformed(e);
            }
        });
        clearButton.setText("Clear");
        final GridBagConstraints clearButtonConstraints = new GridBagConstraints();
        clearButtonConstraints.insets = new Insets(5, 0, 5, 0);
        clearButtonConstraints.gridy = 24;
        clearButtonConstraints.gridx = 1;
        panel_1.add(clearButton, clearButtonConstraints);

	// While this is ticked, each query uses the current moment as the end of the window and writes
	// it back into the end spinner.
	nowCheckBox = new JCheckBox();
	nowCheckBox.setSelected(true);
	nowCheckBox.setText("End time now");
	GridBagConstraints gbc_nowCheckBox2_6 = new GridBagConstraints();
	gbc_nowCheckBox2_6.gridy = 24;
	gbc_nowCheckBox2_6.gridx = 2;
	panel_1.add(nowCheckBox, gbc_nowCheckBox2_6);

        statusLabel = new JLabel();
        statusLabel.setText("Status");
        final GridBagConstraints gridBagConstraints_44 = new GridBagConstraints();
        gridBagConstraints_44.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_44.anchor = GridBagConstraints.WEST;
        gridBagConstraints_44.gridy = 27;
        gridBagConstraints_44.gridx = 0;
        panel_1.add(statusLabel, gridBagConstraints_44);

        // Joins the ticked status-bit tests only. The type, serial and time conditions are always
        // joined with AND.
        andorcomboBox = new JComboBox<String>();
        andorcomboBox.setModel(new DefaultComboBoxModel<String>(new String[] {"AND", "OR"}));
        final GridBagConstraints andorcomboBoxConstraints = new GridBagConstraints();
        andorcomboBoxConstraints.anchor = GridBagConstraints.WEST;
        andorcomboBoxConstraints.gridy = 27;
        andorcomboBoxConstraints.gridx = 1;
        panel_1.add(andorcomboBox, andorcomboBoxConstraints);

        // Each is-box tests one STATUS bit. Interface boxes test the bits worth 64 up to 32768,
        // and controller boxes test the bits worth 1, 2, 4, 8 and 32, both in the SQL filter and
        // in createLineDataset.
        ismotorocCheckBox = new JCheckBox();
        ismotorocCheckBox.setMargin(new Insets(0, 2, 0, 2));
        ismotorocCheckBox.setText("isMotorOC");
        final GridBagConstraints isMotorOCCheckBoxConstraints = new GridBagConstraints();
        isMotorOCCheckBoxConstraints.insets = new Insets(0, 5, 0, 0);
        isMotorOCCheckBoxConstraints.anchor = GridBagConstraints.WEST;
        isMotorOCCheckBoxConstraints.gridy = 28;
        isMotorOCCheckBoxConstraints.gridx = 0;
        panel_1.add(ismotorocCheckBox, isMotorOCCheckBoxConstraints);

        isheatmaxCheckBox = new JCheckBox();
        isheatmaxCheckBox.setMargin(new Insets(0, 2, 0, 2));
        isheatmaxCheckBox.setText("isHeatMax");
        final GridBagConstraints gridBagConstraints_45_5 = new GridBagConstraints();
        gridBagConstraints_45_5.anchor = GridBagConstraints.WEST;
        gridBagConstraints_45_5.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_45_5.gridy = 28;
        gridBagConstraints_45_5.gridx = 1;
        panel_1.add(isheatmaxCheckBox, gridBagConstraints_45_5);

        istempCheckBox = new JCheckBox();
        istempCheckBox.setMargin(new Insets(0, 2, 0, 2));
        istempCheckBox.setText("isTemp");
        final GridBagConstraints gridBagConstraints_40 = new GridBagConstraints();
        gridBagConstraints_40.anchor = GridBagConstraints.WEST;
        gridBagConstraints_40.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_40.gridy = 28;
        gridBagConstraints_40.gridx = 2;
        panel_1.add(istempCheckBox, gridBagConstraints_40);

        ismotorfaultCheckBox = new JCheckBox();
        ismotorfaultCheckBox.setMargin(new Insets(0, 2, 0, 2));
        ismotorfaultCheckBox.setText("isMotorFault");
        final GridBagConstraints isMotorFaultCheckBoxConstraints = new GridBagConstraints();
        isMotorFaultCheckBoxConstraints.insets = new Insets(0, 5, 0, 0);
        isMotorFaultCheckBoxConstraints.anchor = GridBagConstraints.WEST;
        isMotorFaultCheckBoxConstraints.gridy = 29;
        isMotorFaultCheckBoxConstraints.gridx = 0;
        panel_1.add(ismotorfaultCheckBox, isMotorFaultCheckBoxConstraints);

        ismotormanCheckBox = new JCheckBox();
        ismotormanCheckBox.setMargin(new Insets(0, 2, 0, 2));
        ismotormanCheckBox.setText("isMotorMan");
        final GridBagConstraints gridBagConstraints_45_6 = new GridBagConstraints();
        gridBagConstraints_45_6.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_45_6.anchor = GridBagConstraints.WEST;
        gridBagConstraints_45_6.gridy = 29;
        gridBagConstraints_45_6.gridx = 1;
        panel_1.add(ismotormanCheckBox, gridBagConstraints_45_6);

        iscoCheckBox = new JCheckBox();
        iscoCheckBox.setMargin(new Insets(0, 2, 0, 2));
        iscoCheckBox.setText("isCO");
        final GridBagConstraints gridBagConstraints_40_1 = new GridBagConstraints();
        gridBagConstraints_40_1.anchor = GridBagConstraints.WEST;
        gridBagConstraints_40_1.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_40_1.gridy = 29;
        gridBagConstraints_40_1.gridx = 2;
        panel_1.add(iscoCheckBox, gridBagConstraints_40_1);

        isheatingCheckBox = new JCheckBox();
        isheatingCheckBox.setMargin(new Insets(0, 2, 0, 2));
        isheatingCheckBox.setText("isHeating");
        final GridBagConstraints gridBagConstraints_45_8 = new GridBagConstraints();
        gridBagConstraints_45_8.anchor = GridBagConstraints.WEST;
        gridBagConstraints_45_8.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_45_8.gridy = 30;
        gridBagConstraints_45_8.gridx = 0;
        panel_1.add(isheatingCheckBox, gridBagConstraints_45_8);

        isheatermanCheckBox = new JCheckBox();
        isheatermanCheckBox.setMargin(new Insets(0, 2, 0, 2));
        isheatermanCheckBox.setText("isHeaterMan");
        final GridBagConstraints gridBagConstraints_45_1_2 = new GridBagConstraints();
        gridBagConstraints_45_1_2.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_45_1_2.anchor = GridBagConstraints.WEST;
        gridBagConstraints_45_1_2.gridy = 30;
        gridBagConstraints_45_1_2.gridx = 1;
        panel_1.add(isheatermanCheckBox, gridBagConstraints_45_1_2);

        issp1CheckBox = new JCheckBox();
        issp1CheckBox.setMargin(new Insets(0, 2, 0, 2));
        issp1CheckBox.setText("isSp1");
        final GridBagConstraints gridBagConstraints_40_2 = new GridBagConstraints();
        gridBagConstraints_40_2.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_40_2.anchor = GridBagConstraints.WEST;
        gridBagConstraints_40_2.gridy = 30;
        gridBagConstraints_40_2.gridx = 2;
        panel_1.add(issp1CheckBox, gridBagConstraints_40_2);

        iscoolingCheckBox = new JCheckBox();
        iscoolingCheckBox.setMargin(new Insets(0, 2, 0, 2));
        iscoolingCheckBox.setText("isCooling");
        final GridBagConstraints gridBagConstraints_45_1_3 = new GridBagConstraints();
        gridBagConstraints_45_1_3.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_45_1_3.anchor = GridBagConstraints.WEST;
        gridBagConstraints_45_1_3.gridy = 31;
        gridBagConstraints_45_1_3.gridx = 0;
        panel_1.add(iscoolingCheckBox, gridBagConstraints_45_1_3);

        ismotordisCheckBox = new JCheckBox();
        ismotordisCheckBox.setMargin(new Insets(0, 2, 0, 2));
        ismotordisCheckBox.setText("isMotorDis");
        final GridBagConstraints gridBagConstraints_45_1_4 = new GridBagConstraints();
        gridBagConstraints_45_1_4.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_45_1_4.anchor = GridBagConstraints.WEST;
        gridBagConstraints_45_1_4.gridy = 31;
        gridBagConstraints_45_1_4.gridx = 1;
        panel_1.add(ismotordisCheckBox, gridBagConstraints_45_1_4);
        
        issp2CheckBox = new JCheckBox();
        issp2CheckBox.setMargin(new Insets(0, 2, 0, 2));
        issp2CheckBox.setText("isSp2");
        final GridBagConstraints gridBagConstraints_40_3 = new GridBagConstraints();
        gridBagConstraints_40_3.anchor = GridBagConstraints.WEST;
        gridBagConstraints_40_3.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_40_3.gridy = 31;
        gridBagConstraints_40_3.gridx = 2;
        panel_1.add(issp2CheckBox, gridBagConstraints_40_3);

        isheatCheckBox = new JCheckBox();
        isheatCheckBox.setMargin(new Insets(0, 2, 0, 2));
        isheatCheckBox.setText("isHeat");
        final GridBagConstraints gridBagConstraints_45_1_6 = new GridBagConstraints();
        gridBagConstraints_45_1_6.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_45_1_6.anchor = GridBagConstraints.WEST;
        gridBagConstraints_45_1_6.gridy = 32;
        gridBagConstraints_45_1_6.gridx = 0;
        panel_1.add(isheatCheckBox, gridBagConstraints_45_1_6);

        isheaterdisCheckBox = new JCheckBox();
        isheaterdisCheckBox.setMargin(new Insets(0, 2, 2, 2));
        isheaterdisCheckBox.setText("isHeaterDis");
        final GridBagConstraints gridBagConstraints_45_1_5 = new GridBagConstraints();
        gridBagConstraints_45_1_5.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_45_1_5.anchor = GridBagConstraints.WEST;
        gridBagConstraints_45_1_5.gridy = 32;
        gridBagConstraints_45_1_5.gridx = 1;
        panel_1.add(isheaterdisCheckBox, gridBagConstraints_45_1_5);

        isfahrenheitCheckBox = new JCheckBox();
        isfahrenheitCheckBox.setMargin(new Insets(0, 2, 0, 2));
        isfahrenheitCheckBox.setText("isFahrenheit");
        final GridBagConstraints gridBagConstraints_40_4 = new GridBagConstraints();
        gridBagConstraints_40_4.insets = new Insets(0, 5, 0, 0);
        gridBagConstraints_40_4.anchor = GridBagConstraints.WEST;
        gridBagConstraints_40_4.gridy = 32;
        gridBagConstraints_40_4.gridx = 2;
        panel_1.add(isfahrenheitCheckBox, gridBagConstraints_40_4);

        // Each list starts with one "" placeholder. addserials drops it before adding the first
        // real serial, and allClear puts it back.
        ctrllistModel = new DefaultMutableListModel();
	ctrllistModel.addElement("");
	ctrllist = new JListMutable(ctrllistModel);
        // Cells get a text-field editor, so serials can also be typed in by hand as well as filled
        // in by addserials.
        ctrllist.setListCellEditor(new DefaultListCellEditor(new JTextField()));
        ctrllist.setFixedCellHeight(18);
        final JScrollPane list1View = new JScrollPane();
        list1View.setPreferredSize(new Dimension(200, 100));
        final GridBagConstraints constraints_1 = new GridBagConstraints();
        constraints_1.weighty = 0;
        constraints_1.insets = new Insets(5, 5, 5, 5);
        constraints_1.gridheight = 2;
	constraints_1.fill = GridBagConstraints.BOTH;
        constraints_1.gridy = 25;
        constraints_1.gridx = 1;
        panel_1.add(ctrllist, constraints_1);

        flowlistModel = new DefaultMutableListModel();
	flowlistModel.addElement("");
	flowlist = new JListMutable(flowlistModel);
        flowlist.setListCellEditor(new DefaultListCellEditor(new JTextField()));
        flowlist.setFixedCellHeight(18);
        final GridBagConstraints constraints_flow = new GridBagConstraints(); 
        constraints_flow.weighty = 0;
        constraints_flow.insets = new Insets(5, 5, 5, 5);
        constraints_flow.fill = GridBagConstraints.BOTH;
        constraints_flow.gridheight = 2;
        constraints_flow.gridy = 25;
        constraints_flow.gridx = 2;
        panel_1.add(flowlist, constraints_flow);

        intrflistModel = new DefaultMutableListModel();
	intrflistModel.addElement("");
	intrflist = new JListMutable(intrflistModel);
        intrflist.setListCellEditor(new DefaultListCellEditor(new JTextField()));
        intrflist.setFixedCellHeight(18);
        final GridBagConstraints constraints_Intrf = new GridBagConstraints();
        constraints_Intrf.weighty = 0;
        constraints_Intrf.insets = new Insets(5, 5, 5, 5);
        constraints_Intrf.fill = GridBagConstraints.BOTH;
        constraints_Intrf.gridheight = 2;
        constraints_Intrf.gridy = 25;
        constraints_Intrf.gridx = 0;
        panel_1.add(intrflist, constraints_Intrf);

	scrollPane_1 = new JScrollPane();
	scrollPane_1.setPreferredSize(new Dimension(0,100));
	// The SQL pane is shown only when this property is set. Queries are appended to querytextArea
	// either way.
	if (Main.getProperties().isShowChartQuery()){
	    panel.add(scrollPane_1, BorderLayout.SOUTH);
	}

	querytextArea = new JTextArea();
	querytextArea.addKeyListener(new KeyListener() {

	    // Ctrl+Enter runs the selected text as a query and exports the result
	    @Override
	    public void keyTyped(KeyEvent e) {
		if ((e.getKeyChar()=='\n')&&(e.isControlDown())){
		    DevLog.logApp("Query: " + querytextArea.getSelectedText());
		    String sQuery = querytextArea.getSelectedText();
		    // With no connection and an active frame, the project's database logger is started and
		    // the connection is requested again. Otherwise con can still be null when the query
		    // runs.
		    Connection con = DatabaseLogger.getDBConnection();
		    if ((con == null) && (Main.getActiveFrame()!=null)) {
			Main.getProjectHandler().getDbLogger().start();
			con = DatabaseLogger.getDBConnection();
		    }
		    ResultSet cResults1 = DatabaseLogger.queryTable(con, sQuery);
		    ArrayList<String> sHeadings = null;

		    sHeadings = new ArrayList<>();
		    try {
			ResultSetMetaData md = cResults1.getMetaData();
			// JDBC columns are numbered from 1, hence i+1. A column without a label gets a
			// generated name built from its index.
			for (int i = 0; i<md.getColumnCount(); i++)
			{
			    if (md.getColumnLabel(i+1)==null)
				sHeadings.add("H"+ String.valueOf(i)+ "1");
			    else
				sHeadings.add(md.getColumnLabel(i+1));
			}
		    } catch (SQLException e1) {
			e1.printStackTrace();
		    }
		    // Any path containing ".xls" selects an Excel export. Any other name gets a text
		    // export with a tab as the separator.
		    boolean bxls = exportfiletextField.getText().contains(".xls");
		    if (bxls) {
			File exportfile = new File(exportfiletextField.getText());
			try {
			    // A new workbook is created for each Ctrl+Enter and holds only this query's
			    // result.
			    WritableWorkbook workbook = Workbook.createWorkbook(exportfile);
			    DatabaseLogger.exportExcel(sQuery, workbook, cResults1, "\t", monitor, "Sheet ");
			    workbook.write();
			    workbook.close();
			} catch (IOException e2) {
			    e2.printStackTrace();
			    bxls = false;
			} catch (WriteException e2) {
			    e2.printStackTrace();
			}
		    } else {
			DatabaseLogger.exportTxt(sQuery, exportfiletextField.getText(), cResults1, "\t", monitor);
		    }
		}
	    }

	    @Override
	    public void keyReleased(KeyEvent e) {
	    }

	    @Override
	    public void keyPressed(KeyEvent e) {
	    }
	});
	scrollPane_1.setViewportView(querytextArea);

	// No type box is ticked yet, so querystringchange runs no table query and never touches
	// monitor, which is still null at this point. It returns an empty list, updateChart returns
	// null, and the panel starts empty.
	chartdcd = querystringchange();
	chart = updateChart(chartdcd);
	chartPanel = new ChartPanel(chart);
	splitPane.setRightComponent(chartPanel);

	// Unticks the types and disables and clears every dependent column and bit box, so the first
	// update starts from a consistent state.
	clearSelection();
   }
    /**
     * Timer ticks go through the same gate as the Update button, so they never start a second
     * worker.
     */
    protected void autoupdate_timer_actionPerformed(ActionEvent e) {
	    updateChartFrame(e);
    }

    /**
     * Doubles each single quote, which is how SQL writes a quote inside a '...' literal. For
     * example, AB'12 becomes AB''12, so a serial can be pasted between quotes.
     */
    private static String escapeSqlText(String value) {
	return value.replace("'", "''");
    }

    /**
     * Formats a Date as year-month-day hour:minutes:seconds for the BETWEEN clauses. Only minutes
     * and seconds are zero-padded, so month, day and hour may have one digit. For example, month
     * index 2 is written as 3, and 9 h 5 min 7 s becomes 9:05:07.
     */
    public String addzeros(Date date) {
	String svalue =null;
	Calendar cal = Calendar.getInstance();
	cal.setTime(date);

	int nseconds = cal.get(Calendar.SECOND);
	String sSeconds = String.valueOf(nseconds);
	if (nseconds<10)
	    sSeconds = String.valueOf(0) + String.valueOf(nseconds);

	int nminutes = cal.get(Calendar.MINUTE);
	String sMinutes = String.valueOf(nminutes);
	if (nminutes<10)
	    sMinutes = String.valueOf(0) + String.valueOf(nminutes);

	// 1900+(YEAR-1900) is just YEAR. MONTH is zero-based, hence the +1.
	svalue = String.valueOf(1900+(cal.get(Calendar.YEAR)-1900))+ "-"+ (cal.get(Calendar.MONTH)+1)+"-" + cal.get(Calendar.DAY_OF_MONTH)+" "+cal.get(Calendar.HOUR_OF_DAY)+":"+ sMinutes +":"+ sSeconds;
	return svalue;
    }

    /**
     * Works out the time window the same way as querystringchange, then passes the export path and
     * window to DatabaseLogger.exportzoneflow. It runs inside ChartQueryZoneFlowWorker, and the
     * returned list is always empty.
     */
    public ArrayList<CategoryDataset> querystringZoneFlow() {
   	Connection con = DatabaseLogger.getDBConnection();
   	if ((con == null) && (Main.getActiveFrame()!=null)) {
	    Main.getProjectHandler().getDbLogger().start();
	    con = DatabaseLogger.getDBConnection();
   	}

    	ArrayList<CategoryDataset> aDatasets = new ArrayList<>();

   	Date ddate = (Date) spinner_starttime.getValue();

    	String sstart = addzeros(ddate);
    	String send = "";
	if (nowCheckBox.isSelected()) {
	    ddate = new Date();
	    send = addzeros(ddate);
	    // This runs on a worker thread, so the end spinner is updated through onEdt.
	    onEdt(spinner__endtime::setValue, ddate);
	}
	else {
	    ddate = (Date) spinner__endtime.getValue();
	    send = addzeros(ddate);

	}

	DatabaseLogger.exportzoneflow(exportfiletextField.getText(), sstart, send, monitor);

	return aDatasets;
    }

    /**
     * Same window handling as querystringZoneFlow, but it hands the path and window to
     * DatabaseLogger.export. It runs in ChartQueryChLpWorker and returns an empty list.
     */
    public ArrayList<CategoryDataset> querystringChLp() {
	Connection con = DatabaseLogger.getDBConnection();
	if ((con == null) && (Main.getActiveFrame()!=null)) {
	    Main.getProjectHandler().getDbLogger().start();
	    con = DatabaseLogger.getDBConnection();
   	}

	ArrayList<CategoryDataset> aDatasets = new ArrayList<>();

	Date ddate = (Date) spinner_starttime.getValue();

	String sstart = addzeros(ddate);
	String send = "";
	if (nowCheckBox.isSelected()) {
	    ddate = new Date();
	    send = addzeros(ddate);
	    onEdt(spinner__endtime::setValue, ddate);
	}
	else {
	    ddate = (Date) spinner__endtime.getValue();
	    send = addzeros(ddate);

	}

	DatabaseLogger.export(exportfiletextField.getText(), sstart, send, monitor);

	return aDatasets;
   }

    public void ReadTemp() {}

    /**
     * The queries run on the event thread (constructor, doUpdate) or in a worker; either way their
     * dialogs, spinner and query text are changed on the event thread, which the worker waits for.
     */
    private static void onEdt(Runnable r) {
	// SwingUtilities.invokeAndWait throws an Error when called on the event thread, so in that
	// case the task runs directly.
	if (SwingUtilities.isEventDispatchThread()) {
	    r.run();
	    return;
	}
	// The calling thread blocks until the task finishes, so a dialog has been dismissed, or the
	// spinner set, before the query continues. An interrupt or an exception inside the task is
	// printed, and the caller carries on.
	try {
	    SwingUtilities.invokeAndWait(r);
	} catch (InterruptedException | InvocationTargetException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Adapts a one-argument method reference, such as querytextArea::append, plus its value into
     * the Runnable form.
     */
    private static <T> void onEdt(Consumer<T> c, T value) {
	onEdt(() -> c.accept(value));
    }

    /**
     * Builds and runs one query per ticked type, in this order: controller, interface, flow,
     * interface occupancy, controller occupancy, events. Each result is exported and/or turned
     * into a dataset, and the status dataset is appended last. It is called from ChartWorker, from
     * doUpdate and from the constructor, and it must not run while another call is filling
     * statusdata or workbook.
     */
    public ArrayList<CategoryDataset> querystringchange() {

	Connection con = DatabaseLogger.getDBConnection();
	if ((con == null) && (Main.getActiveFrame()!=null)) {
	    Main.getProjectHandler().getDbLogger().start();
	    con = DatabaseLogger.getDBConnection();
   	}
	// Status points from the previous run must not carry over, because createLineDataset only
	// appends to this dataset.
	statusdata =null;

	ArrayList<String> sHeadings1 = null;
	ArrayList<String> sHeadings2 = null;
	ArrayList<String> sHeadings3 = null;
	ArrayList<String> sHeadings4 = null;
	ArrayList<String> sHeadings5 = null;
	ArrayList<String> sHeadings6 = null;

	ArrayList<CategoryDataset> aDatasets = new ArrayList<>();

	sHeadings1 = new ArrayList<>();
	sHeadings2 = new ArrayList<>();
	sHeadings3 = new ArrayList<>();
	sHeadings4 = new ArrayList<>();
	sHeadings5 = new ArrayList<>();
	sHeadings6 = new ArrayList<>();

	String sexfile = exportfiletextField.getText();
	// An empty export field falls back to exportdb.xls in the working directory.
	if (sexfile.equals(""))
	    sexfile = "exportdb.xls";

	Boolean bxls = sexfile.contains(".xls");
	if (exportCheckBox.isSelected() && bxls){
	    File exportfile = new File(sexfile);
	    // An existing .xls file is never overwritten. The user is warned and the empty list is
	    // returned, which clears the chart. Text exports skip this check.
	    if (exportfile.exists()) {
		onEdt(() -> JOptionPane.showMessageDialog(this, "Export file already exist", "Warning", JOptionPane.WARNING_MESSAGE));
		return aDatasets;
	    }

	    try {
		workbook = Workbook.createWorkbook(exportfile);
	    } catch (IOException e) {
		onEdt(() -> JOptionPane.showMessageDialog(null, "Cannot use file name: " + exportfile, "Error", JOptionPane.ERROR_MESSAGE));
		e.printStackTrace();
		// If the workbook cannot be created, bxls becomes false and every table is written as text
		// to the same file name.
		bxls = false;
	    }
	}

	String sQuery = "";
	String sSerials = "";
	String sStatus = "";
	int nInserted1 = 0; //Controller
	int nInserted2 = 0; //Interface
	int nInserted4 = 0; //Flow
	ResultSet cResults1 = null;
	ResultSet cResults2 = null;
	ResultSet cResults3 = null;
	ResultSet cResults4 = null;
	ResultSet cResults5 = null;

	Date ddate = (Date) spinner_starttime.getValue();

	String sstart = addzeros(ddate);
	String send = "";
	// The window is fixed once here, so every table in this run uses the same start and end
	// strings.
	if (nowCheckBox.isSelected()) {
	    ddate = new Date();
	    send = addzeros(ddate);
	    onEdt(spinner__endtime::setValue, ddate);
	}
	else {
	    ddate = (Date) spinner__endtime.getValue();
	    send = addzeros(ddate);

	}

	// The padded spaces let sOp sit directly between two bit tests.
	String sOp = " And ";
	if (andorcomboBox.getSelectedItem().equals("OR"))
		sOp = " Or ";
	//Controller
	if (controllerCheckBox.isSelected()) {
	    // DUMMY is replaced by each selected serial below
	    sSerials = "";
	    // With serials selected, the condition holds the token DUMMY, which is swapped for each
	    // serial in turn. With none selected, SERIALNR='' is used. The '*' form is only a marker
	    // meaning no serial condition at all.
	    if (!allSerialsCheckBox.isSelected()) {
		if (!ctrllist.isSelectionEmpty()) {
		    sSerials = "(SERIALNR='DUMMY')";
		} else
		    sSerials = "SERIALNR=''";

	    } else
		sSerials = "SERIALNR='*'";

	    sQuery = "select ";

	    nInserted1 = 0;
	    // SERIALNR is always the first column and ENTRY_DATE the last, because createLineDataset
	    // skips column 1 and reads the timestamp from the last column. sHeadings1 must list
	    // exactly the selected columns in the same order.
	    sQuery = sQuery + "SERIALNR";
	    nInserted1++;
	    sHeadings1.add("SERIALNR");

	    if (chlpCheckBox.isSelected()) {
		if (nInserted1 > 0)
		    sQuery = sQuery + ",";
		sQuery = sQuery + "CHANNEL";
		nInserted1++;
		sHeadings1.add("CHANNEL");
		sQuery = sQuery + ",";
		sQuery = sQuery + "LOOP";
		nInserted1++;
		sHeadings1.add("LOOP");
	    }
	    if (spacetempCheckBox.isSelected()) {
		if (nInserted1 > 0)
		    sQuery = sQuery + ",";
		sQuery = sQuery + "SPACETEMP";
		nInserted1++;
		sHeadings1.add("SPACETEMP");
	    }
	    if (cotempCheckBox.isSelected()) {
		if (nInserted1 > 0)
		    sQuery = sQuery + ",";
		sQuery = sQuery + "COTEMP";
		nInserted1++;
		sHeadings1.add("COTEMP");
	    }
	    if (sp1CheckBox.isSelected()) {
		if (nInserted1 > 0)
		    sQuery = sQuery + ",";
		sQuery = sQuery + "SP1";
		nInserted1++;
		sHeadings1.add("SP1");
	    }
	    if (sp2CheckBox.isSelected()) {
		if (nInserted1 > 0)
		    sQuery = sQuery + ",";
		sQuery = sQuery + "SP2";
		nInserted1++;
		sHeadings1.add("SP2");
	    }
	    if (activespCheckBox.isSelected()) {
		if (nInserted1 > 0)
		    sQuery = sQuery + ",";
		sQuery = sQuery + "ACTIVESP";
		nInserted1++;
		sHeadings1.add("ACTIVESP");
	    }
	    if (flowcheckBox.isSelected()) {
		if (nInserted1 > 0)
		    sQuery = sQuery + ",";
		sQuery = sQuery + "FLOW";
		nInserted1++;
		sHeadings1.add("FLOW");
	    }
	    // The heading differs from the column name so that createLineDataset sends this column to
	    // the status dataset instead of plotting it as a plain series.
	    if (statusCheckBox.isSelected()) {
		if (nInserted1 > 0)
		    sQuery = sQuery + ",";
		sQuery = sQuery + "STATUS";
		nInserted1++;
		sHeadings1.add("ControlSTATUS");
	    }

	    // nInserted1 is at least 1 here because SERIALNR is always added, so the comma is always
	    // written.
	    if (nInserted1 > 0)
		sQuery = sQuery + ",";
	    sQuery = sQuery + "ENTRY_DATE";
	    nInserted1++;
	    sHeadings1.add("ENTRY_DATE");

	    // All Serials drops the serial condition, leaving only the time window.
	    if (sSerials.equals("SERIALNR='*'"))
		sQuery = sQuery + " from TEMPTABLE where "
			+ "(ENTRY_DATE Between '" + sstart +"' And '"
				+ send + "') ";
	    else
		sQuery = sQuery + " from TEMPTABLE where " + sSerials
				+ " and (ENTRY_DATE Between '" + sstart +"' And '"
					+ send + "') ";

		// The bit tests divide by the bit's weight and test for odd. For example, with isTemp and
		// isSp1 ticked and OR chosen, the clause becomes And (MOD(CAST (STATUS/1 AS INT), 2) = 1
		// Or MOD(CAST (STATUS/4 AS INT), 2) = 1). A STATUS of 5 passes both tests, because 5/4 = 1
		// is odd and 5/1 = 5 is odd.
		sStatus =" And (";
		boolean bop = false;
		if (istempCheckBox.isSelected()) {
			if (bop)
				sStatus = sStatus + sOp;
			bop = true;
			sStatus = sStatus + ("MOD(CAST (STATUS/1 AS INT), 2) = 1");
		}
		if (iscoCheckBox.isSelected()) {
			if (bop)
				sStatus = sStatus + sOp;
			bop = true;
			sStatus = sStatus + ("MOD(CAST (STATUS/2 AS INT), 2) = 1");
		}
		if (issp1CheckBox.isSelected()) {
			if (bop)
				sStatus = sStatus + sOp;
			bop = true;
			sStatus = sStatus + ("MOD(CAST (STATUS/4 AS INT), 2) = 1");
		}
		if (issp2CheckBox.isSelected()) {
			if (bop)
				sStatus = sStatus + sOp;
			bop = true;
			sStatus = sStatus + ("MOD(CAST (STATUS/8 AS INT), 2) = 1");
		}
		if (isfahrenheitCheckBox.isSelected()) {
			if (bop)
			    sStatus = sStatus + sOp;
			bop = true;
			sStatus = sStatus + ("MOD(CAST (STATUS/32 AS INT), 2) = 1");
		}
		// If no bit box was ticked, the bare prefix is dropped so no empty parentheses reach the
		// SQL.
		if (sStatus.equals(" And ("))
			sStatus = "";
		else
			sStatus = sStatus + ") ";

	    sQuery = sQuery + sStatus + (" order by ENTRY_DATE");

	    // Runs one query per selected serial, giving one dataset per serial with the serial in
	    // each series name.
	    if (!ctrllist.isSelectionEmpty()) {
		for (int i = 0; i< ctrllistModel.size(); i++) {
		    if (ctrllist.isSelectedIndex(i)) {
			final String sNextSerial = (String)ctrllistModel.get(i);
			final String sSerialText = escapeSqlText(sNextSerial);
			// The serial is quote-doubled before it goes inside the literal.
			sQuery = sQuery.replace("DUMMY", sSerialText);

			DevLog.logApp(sQuery);
			onEdt(querytextArea::append, sQuery+"\r\n");
			cResults1 = DatabaseLogger.queryTable(con, sQuery);
			monitor.setNote("Controller Table");
			if (exportCheckBox.isSelected()){
			    if (bxls){
				DatabaseLogger.exportExcel(sQuery, workbook, cResults1, "\t", monitor, "On-board Masters ");
			    }else {
				DatabaseLogger.exportTxt(sQuery, sexfile, cResults1, "\t", monitor);
			    }
			}
			// Puts DUMMY back so the next selected serial can be substituted into the same
			// template.
			sQuery = sQuery.replace(sSerialText, "DUMMY");

			if (showChartCheckBox.isSelected()) {
			    final CategoryDataset dataset1 = createLineDataset(cResults1, sHeadings1, sNextSerial);
			    dataset1.setGroup(new DatasetGroup("TEMP"));
			    // Datasets without rows are dropped, so every entry in the returned list has
			    // something to draw.
			    if (dataset1.getRowCount()>0)
				aDatasets.add(dataset1);
			}
		    }
		}
	    } else {
		// With no serial selected, one query runs, and its series are named by heading alone.
		DevLog.logApp(sQuery);
		onEdt(querytextArea::append, sQuery+"\r\n");
		cResults1 = DatabaseLogger.queryTable(con, sQuery);
		monitor.setNote("Controller Table");
		if (exportCheckBox.isSelected()){
			if (bxls){
				DatabaseLogger.exportExcel(sQuery, workbook, cResults1, "\t", monitor, "On-board Masters ");
			}else {
				DatabaseLogger.exportTxt(sQuery, sexfile, cResults1, "\t", monitor);
			}
		}
		if (showChartCheckBox.isSelected()) {
		    final CategoryDataset dataset1 = createLineDataset(cResults1, sHeadings1, "");
		    dataset1.setGroup(new DatasetGroup("TEMP"));
		    if (dataset1.getRowCount()>0)
			aDatasets.add(dataset1);
		}
	    }
	}

	//Interface
	if (interfaceCheckBox.isSelected())
	{
	    // Same serial, column and status pattern as the controller block, on INTERFACETABLE, using
	    // the interface list and the InterfaceSTATUS heading.
	    sSerials = "";
	    if (!allSerialsCheckBox.isSelected())
	    {
		if (!intrflist.isSelectionEmpty())
		    sSerials = "(SERIALNR='DUMMY')";
		else
		    sSerials = "SERIALNR=''";

	    } else
		sSerials = "SERIALNR='*'";

	    sQuery = "select ";

	    nInserted2 = 0;

	    sQuery = sQuery + "SERIALNR";
	    nInserted2++;
	    sHeadings2.add("SERIALNR");

	    if (chlpCheckBox.isSelected()) {
		if (nInserted2 > 0)
		    sQuery = sQuery + ",";
		sQuery = sQuery + "CHANNEL";
		nInserted2++;
		sHeadings2.add("CHANNEL");
		sQuery = sQuery + ",";
		sQuery = sQuery + "LOOP";
		nInserted2++;
		sHeadings2.add("LOOP");
	    }
	    if (motorminCheckBox.isSelected()) {
		if (nInserted2 > 0)
		    sQuery = sQuery + ",";
		sQuery = sQuery + "MOTORMIN";
		nInserted2++;
		sHeadings2.add("MOTORMIN");
	    }
	    if (motormaxCheckBox.isSelected()) {
		if (nInserted2 > 0)
		    sQuery = sQuery + ",";
		sQuery = sQuery + "MOTORMAX";
		nInserted2++;
		sHeadings2.add("MOTORMAX");
	    }
	    if (motorgotoCheckBox.isSelected()) {
		if (nInserted2 > 0)
		    sQuery = sQuery + ",";
		sQuery = sQuery + "MOTORGOTO";
		nInserted2++;
		sHeadings2.add("MOTORGOTO");
	    }
	    if (posCheckBox.isSelected()) {
		if (nInserted2 > 0)
		    sQuery = sQuery + ",";
		sQuery = sQuery + "MOTORPOS";
		nInserted2++;
		sHeadings2.add("MOTORPOS");
	    }
	    if (maxCheckBox.isSelected()) {
		if (nInserted2 > 0)
		    sQuery = sQuery + ",";
		sQuery = sQuery + "HEATERMAX";
		nInserted2++;
		sHeadings2.add("HEATERMAX");
	    }
	    if (outCheckBox.isSelected()) {
		if (nInserted2 > 0)
		    sQuery = sQuery + ",";
		sQuery = sQuery + "HEATEROUT";
		nInserted2++;
		sHeadings2.add("HEATEROUT");
	    }
	    if (statusCheckBox.isSelected()) {
		if (nInserted2 > 0)
		    sQuery = sQuery + ",";
		sQuery = sQuery + "STATUS";
		nInserted2++;
		sHeadings2.add("InterfaceSTATUS");
	    }
	    if (nInserted2 > 0)
		sQuery = sQuery + ",";
	    sQuery = sQuery + "ENTRY_DATE";
	    nInserted2++;
	    sHeadings2.add("ENTRY_DATE");

	    if (sSerials.equals("SERIALNR='*'"))
		sQuery = sQuery + " from INTERFACETABLE where "
			+ "(ENTRY_DATE Between '" + sstart +"' And '"
				+ send + "') ";
	    else
		sQuery = sQuery + " from INTERFACETABLE where " + sSerials
				+ " and (ENTRY_DATE Between '" + sstart +"' And '"
					+ send + "') ";

			// The interface bit tests cover the bits worth 64 up to 32768 and follow the same
			// divide-and-test-odd pattern as the controller tests.
			sStatus =" And (";
			boolean bop = false;

			if (ismotorocCheckBox.isSelected()){
				if (bop)
					sStatus = sStatus + sOp;
				bop = true;
				sStatus = sStatus + "MOD(CAST (STATUS/64 AS SMALLINT), 2) = 1";
			}
			if (ismotorfaultCheckBox.isSelected()){
				if (bop)
					sStatus = sStatus + sOp;
				bop = true;
				sStatus = sStatus + "MOD(CAST (STATUS/128 AS INT), 2) = 1";
			}
			if (isheatingCheckBox.isSelected()){
				if (bop)
					sStatus = sStatus + sOp;
				bop = true;
				sStatus = sStatus + "MOD(CAST (STATUS/256 AS INT), 2) = 1";
			}
			if (iscoolingCheckBox.isSelected()){
				if (bop)
					sStatus = sStatus + sOp;
				bop = true;
				sStatus = sStatus + "MOD(CAST (STATUS/512 AS INT), 2) = 1";
			}
			if (isheatCheckBox.isSelected()){
				if (bop)
					sStatus = sStatus + sOp;
				bop = true;
				sStatus = sStatus + "MOD(CAST (STATUS/1024 AS INT), 2) = 1";
			}
			if (isheatmaxCheckBox.isSelected()){
				if (bop)
					sStatus = sStatus + sOp;
				bop = true;
				sStatus = sStatus + "MOD(CAST (STATUS/2048 AS INT), 2) = 1";
			}
			if (ismotormanCheckBox.isSelected()){
				if (bop)
				    sStatus = sStatus + sOp;
				bop = true;
				sStatus = sStatus + ("MOD(CAST (STATUS/4096 AS INT), 2) = 1");
			}
			if (isheatermanCheckBox.isSelected()){
				if (bop)
					sStatus = sStatus + sOp;
				bop = true;
				sStatus = sStatus + "MOD(CAST (STATUS/8192 AS INT), 2) = 1";
			}
			if (ismotordisCheckBox.isSelected()) {
				if (bop)
				    sStatus = sStatus + sOp;
				bop = true;
				sStatus = sStatus + ("MOD(CAST (STATUS/16384 AS INT), 2) = 1");
			}
			if (isheaterdisCheckBox.isSelected()) {
				if (bop)
					sStatus = sStatus + sOp;
				bop = true;
				sStatus = sStatus + "MOD(CAST (STATUS/32768 AS INT), 2) = 1";
			}
			if (sStatus.equals(" And ("))
				sStatus = "";
			else
				sStatus = sStatus + ") ";

			sQuery = sQuery + sStatus + " order by ENTRY_DATE";


			// Uses the same substitute-then-restore loop as the controller block, once for each
			// selected interface serial.
			if (!intrflist.isSelectionEmpty())
			{
			for (int i = 0; i< intrflistModel.size(); i++)
			{if (intrflist.isSelectedIndex(i))
			{
				final String sNextSerial = (String)intrflistModel.get(i);
				final String sSerialText = escapeSqlText(sNextSerial);
				sQuery = sQuery.replace("DUMMY", sSerialText);
				DevLog.logApp(sQuery);
				onEdt(querytextArea::append, sQuery+"\r\n");
				cResults2 = DatabaseLogger.queryTable(con, sQuery);

				monitor.setNote("Interface Table");
				if (exportCheckBox.isSelected()){
					if (bxls){
						DatabaseLogger.exportExcel(sQuery, workbook, cResults2, "\t", monitor, "Diffuser Controllers ");
					}else {
						DatabaseLogger.exportTxt(sQuery, sexfile, cResults2, "\t", monitor);
					}
				}
				sQuery = sQuery.replace(sSerialText, "DUMMY");

				if (showChartCheckBox.isSelected()) {
					final CategoryDataset dataset2 = createLineDataset(cResults2, sHeadings2, sNextSerial);
					dataset2.setGroup(new DatasetGroup("INTERFACE"));
					if (dataset2.getRowCount()>0)
						aDatasets.add(dataset2);
				}
			}
		    }
		} else {
		    DevLog.logApp(sQuery);
		    onEdt(querytextArea::append, sQuery+"\r\n");
		    cResults2 = DatabaseLogger.queryTable(con, sQuery);
		    monitor.setNote("Interface Table");

		    if (exportCheckBox.isSelected()){
			if (bxls){
				DatabaseLogger.exportExcel(sQuery, workbook, cResults2, "\t", monitor, "Diffuser Controllers ");
			}else {
			    DatabaseLogger.exportTxt(sQuery, sexfile, cResults2, "\t", monitor);
			}
		    }
		    if (showChartCheckBox.isSelected()) {
			final CategoryDataset dataset2 = createLineDataset(cResults2, sHeadings2, "");
			dataset2.setGroup(new DatasetGroup("INTERFACE"));
			if (dataset2.getRowCount()>0)
			    aDatasets.add(dataset2);
		    }

		}
	}

	//Flow
	if (flowsensorCheckBox.isSelected())
	    {
	    // Same serial and column pattern as the other blocks, on FLOWTABLE, using the flow list
	    // and the four flow column boxes.
	    sSerials = "";
	    if (!allSerialsCheckBox.isSelected())
	    {
		if (!flowlist.isSelectionEmpty())
		    sSerials = "(SERIALNR='DUMMY')";
		else
		    sSerials = "SERIALNR=''";

	    } else
		sSerials = "SERIALNR='*'";

	    sQuery = "select ";

	    nInserted4 = 0;

	    sQuery = sQuery + "SERIALNR";
	    nInserted4++;
	    sHeadings4.add("SERIALNR");

	    if (chlpCheckBox.isSelected()) {
		if (nInserted4 > 0)
		    sQuery = sQuery + ",";
		sQuery = sQuery + "CHANNEL";
		nInserted4++;
		sHeadings4.add("CHANNEL");
		sQuery = sQuery + ",";
		sQuery = sQuery + "LOOP";
		nInserted4++;
		sHeadings4.add("LOOP");
	    }
	    if (flowflowCheckBox.isSelected()) {
		if (nInserted4 > 0)
		    sQuery = sQuery + ",";
		sQuery = sQuery + "FLOW";
		nInserted4++;
		sHeadings4.add("FLOW");
	    }
	    if (flownecksizeCheckBox.isSelected()) {
		if (nInserted4 > 0)
		    sQuery = sQuery + ",";
		sQuery = sQuery + "NECKSIZE";
		nInserted4++;
		sHeadings4.add("NECKSIZE");
	    }
	    if (flowtempCheckBox.isSelected()) {
		if (nInserted4 > 0)
		    sQuery = sQuery + ",";
		sQuery = sQuery + "TEMP";
		nInserted4++;
		sHeadings4.add("TEMP");
	    }
	    if (flowpressureCheckBox.isSelected()) {
		if (nInserted4 > 0)
		    sQuery = sQuery + ",";
		sQuery = sQuery + "PRESSURE";
		nInserted4++;
		sHeadings4.add("PRESSURE");
	    }
	    if (nInserted4 > 0)
		sQuery = sQuery + ",";
	    sQuery = sQuery + "ENTRY_DATE";
	    nInserted4++;
	    sHeadings4.add("ENTRY_DATE");

	    if (sSerials.equals("SERIALNR='*'"))
		sQuery = sQuery + " from FLOWTABLE where "
			+ "(ENTRY_DATE Between '" + sstart +"' And '"
				+ send + "') ";
	    else
		sQuery = sQuery + " from FLOWTABLE where " + sSerials
				+ " and (ENTRY_DATE Between '" + sstart +"' And '"
					+ send + "') ";
	    // The string is set and then immediately compared with its own value, so the flow query
	    // never gets a status clause.
	    sStatus =" And (";
	    if (sStatus.equals(" And ("))
		sStatus = "";
	    else
		sStatus = sStatus + ") ";

	    sQuery = sQuery + sStatus + (" order by ENTRY_DATE");


			if (!flowlist.isSelectionEmpty())
			{
			for (int i = 0; i< flowlistModel.size(); i++)
			{if (flowlist.isSelectedIndex(i))
			{
				final String sNextSerial = (String)flowlistModel.get(i);
				final String sSerialText = escapeSqlText(sNextSerial);
				sQuery = sQuery.replace("DUMMY", sSerialText);
				DevLog.logApp(sQuery);
				onEdt(querytextArea::append, sQuery+"\r\n");
				cResults4 = DatabaseLogger.queryTable(con, sQuery);

				monitor.setNote("Flow Table");
				if (exportCheckBox.isSelected()){
					if (bxls){
						DatabaseLogger.exportExcel(sQuery, workbook, cResults4, "\t", monitor, "Flow Sensors ");
					}else {
						DatabaseLogger.exportTxt(sQuery, sexfile, cResults4, "\t", monitor);
					}
				}
				sQuery = sQuery.replace(sSerialText, "DUMMY");

				if (showChartCheckBox.isSelected()) {
					final CategoryDataset dataset4 = createLineDataset(cResults4, sHeadings4, sNextSerial);
					dataset4.setGroup(new DatasetGroup("FLOW"));
					if (dataset4.getRowCount()>0)
						aDatasets.add(dataset4);
				}
			}
		    }
		} else {
		    DevLog.logApp(sQuery);
		    onEdt(querytextArea::append, sQuery+"\r\n");
		    cResults4 = DatabaseLogger.queryTable(con, sQuery);
		    monitor.setNote("Flow Table");

		    if (exportCheckBox.isSelected()){
			if (bxls){
				DatabaseLogger.exportExcel(sQuery, workbook, cResults4, "\t", monitor, "Flow Sensors ");
			}else {
			    DatabaseLogger.exportTxt(sQuery, sexfile, cResults4, "\t", monitor);
			}
		    }
		    if (showChartCheckBox.isSelected()) {
			final CategoryDataset dataset4 = createLineDataset(cResults4, sHeadings4, "");
			dataset4.setGroup(new DatasetGroup("FLOW"));
			if (dataset4.getRowCount()>0)
			    aDatasets.add(dataset4);
		    }

		}

	}

	//Occupancy
	if (occupancyDiffCtrlCheckBox.isSelected() && interfaceCheckBox.isSelected())
	{
	    // Interface occupancy reads SERIALNR, COUNT and ENTRY_DATE for the interface serials.
	    // COUNT is the only plotted column.
	    sSerials = "";
	    if (!allSerialsCheckBox.isSelected())
	    {
		if (!intrflist.isSelectionEmpty())
		    sSerials = "(SERIALNR='DUMMY')";
		else
		    sSerials = "SERIALNR=''";

	    } else
		sSerials = "SERIALNR='*'";

	    sQuery = "select ";

	    sQuery = sQuery + "SERIALNR, COUNT, ENTRY_DATE";
	    sHeadings5.add("SERIALNR");
	    sHeadings5.add("COUNT");
	    sHeadings5.add("ENTRY_DATE");

	    if (sSerials.equals("SERIALNR='*'"))
		sQuery = sQuery + " from OCCUPANCYTABLE where "
			+ "(ENTRY_DATE Between '" + sstart +"' And '"
				+ send + "') ";
	    else
		sQuery = sQuery + " from OCCUPANCYTABLE where " + sSerials
				+ " and (ENTRY_DATE Between '" + sstart +"' And '"
					+ send + "') ";

	    sQuery = sQuery + " order by ENTRY_DATE";


			if (!intrflist.isSelectionEmpty())
			{
			for (int i = 0; i< intrflistModel.size(); i++)
			{if (intrflist.isSelectedIndex(i))
			{
				final String sNextSerial = (String)intrflistModel.get(i);
				final String sSerialText = escapeSqlText(sNextSerial);
				sQuery = sQuery.replace("DUMMY", sSerialText);
				DevLog.logApp(sQuery);
				onEdt(querytextArea::append, sQuery+"\r\n");
				cResults5 = DatabaseLogger.queryTable(con, sQuery);

				monitor.setNote("Occupancy Table");
				if (exportCheckBox.isSelected()){
					if (bxls){
						DatabaseLogger.exportExcel(sQuery, workbook, cResults5, "\t", monitor, "Occupancy Sensors ");
					}else {
						DatabaseLogger.exportTxt(sQuery, sexfile, cResults5, "\t", monitor);
					}
				}
				sQuery = sQuery.replace(sSerialText, "DUMMY");

				if (showChartCheckBox.isSelected()) {
					final CategoryDataset dataset5 = createLineDataset(cResults5, sHeadings5, sNextSerial);
					dataset5.setGroup(new DatasetGroup("OCCUPANCY"));
					if (dataset5.getRowCount()>0)
						aDatasets.add(dataset5);
				}
			}
		    }
		} else {
		    DevLog.logApp(sQuery);
		    onEdt(querytextArea::append, sQuery+"\r\n");
		    cResults5 = DatabaseLogger.queryTable(con, sQuery);

		    monitor.setNote("Occupancy Table");
		    if (exportCheckBox.isSelected()){
			if (bxls){
				DatabaseLogger.exportExcel(sQuery, workbook, cResults5, "\t", monitor, "Occupancy Sensors ");
			}else {
			    DatabaseLogger.exportTxt(sQuery, sexfile, cResults5, "\t", monitor);
			}
		    }
		    if (showChartCheckBox.isSelected()) {
			final CategoryDataset dataset5 = createLineDataset(cResults5, sHeadings5, "");
			dataset5.setGroup(new DatasetGroup("OCCUPANCY"));
			if (dataset5.getRowCount()>0)
			    aDatasets.add(dataset5);
		    }

		}
	}

	// Controller occupancy queries the same table as the interface occupancy block, but with the
	// controller list's serials. Both results share the OCCUPANCY group and therefore the numeric
	// axis.
	if (occupancyWallstatCheckBox.isSelected() && controllerCheckBox.isSelected())
	{
	    sSerials = "";
	    if (!allSerialsCheckBox.isSelected())
	    {
		if (!ctrllist.isSelectionEmpty())
		    sSerials = "(SERIALNR='DUMMY')";
		else
		    sSerials = "SERIALNR=''";

	    } else
		sSerials = "SERIALNR='*'";

	    sQuery = "select ";

	    sQuery = sQuery + "SERIALNR, COUNT, ENTRY_DATE";
	    sHeadings6.add("SERIALNR");
	    sHeadings6.add("COUNT");
	    sHeadings6.add("ENTRY_DATE");

	    if (sSerials.equals("SERIALNR='*'"))
		sQuery = sQuery + " from OCCUPANCYTABLE where "
			+ "(ENTRY_DATE Between '" + sstart +"' And '"
				+ send + "') ";
	    else
		sQuery = sQuery + " from OCCUPANCYTABLE where " + sSerials
				+ " and (ENTRY_DATE Between '" + sstart +"' And '"
					+ send + "') ";

	    sQuery = sQuery + " order by ENTRY_DATE";


			if (!ctrllist.isSelectionEmpty())
			{
			for (int i = 0; i<ctrllistModel.size(); i++)
			{if (ctrllist.isSelectedIndex(i))
			{
				final String sNextSerial = (String)ctrllistModel.get(i);
				final String sSerialText = escapeSqlText(sNextSerial);
				sQuery = sQuery.replace("DUMMY", sSerialText);
				DevLog.logApp(sQuery);
				onEdt(querytextArea::append, sQuery+"\r\n");
				cResults5 = DatabaseLogger.queryTable(con, sQuery);

				monitor.setNote("Occupancy Table");
				if (exportCheckBox.isSelected()){
					if (bxls){
						DatabaseLogger.exportExcel(sQuery, workbook, cResults5, "\t", monitor, "Occupancy Sensors ");
					}else {
						DatabaseLogger.exportTxt(sQuery, sexfile, cResults5, "\t", monitor);
					}
				}
				sQuery = sQuery.replace(sSerialText, "DUMMY");

				if (showChartCheckBox.isSelected()) {
					final CategoryDataset dataset6 = createLineDataset(cResults5, sHeadings6, sNextSerial);
					dataset6.setGroup(new DatasetGroup("OCCUPANCY"));
					if (dataset6.getRowCount()>0)
						aDatasets.add(dataset6);
				}
			}
		    }
		} else {
		    DevLog.logApp(sQuery);
		    onEdt(querytextArea::append, sQuery+"\r\n");
		    cResults5 = DatabaseLogger.queryTable(con, sQuery);

		    monitor.setNote("Occupancy Table");
		    if (exportCheckBox.isSelected()){
			if (bxls){
				DatabaseLogger.exportExcel(sQuery, workbook, cResults5, "\t", monitor, "Occupancy Sensors ");
			}else {
			    DatabaseLogger.exportTxt(sQuery, sexfile, cResults5, "\t", monitor);
			}
		    }
		    if (showChartCheckBox.isSelected()) {
			final CategoryDataset dataset6 = createLineDataset(cResults5, sHeadings6, "");
			dataset6.setGroup(new DatasetGroup("OCCUPANCY"));
			if (dataset6.getRowCount()>0)
			    aDatasets.add(dataset6);
		    }

		}
	}
	//Event
	if (eventsCheckBox.isSelected()){
		// Events have no serial condition, so every serial's events in the window come back
		// together.
		sQuery = "select SERIALNR, EVENT, ENTRY_DATE";

		sQuery = sQuery + " from EVENTTABLE where "
			+ "(ENTRY_DATE Between '" + sstart +"' And '"
				+ send + "')";

	    sQuery = sQuery + " order by ENTRY_DATE";

			    onEdt(querytextArea::append, sQuery+"\r\n");
				cResults3 = DatabaseLogger.queryTable(con, sQuery);

				monitor.setNote("Event Table");
				if (exportCheckBox.isSelected()){
					if (bxls){
						DatabaseLogger.exportExcel(sQuery, workbook, cResults3, "\t", monitor, "Events ");
					}else {
						DatabaseLogger.exportTxt(sQuery, sexfile, cResults3, "\t", monitor);
					}
				}
				// The headings are filled only when charting, and they line up with the three
				// selected columns so that only EVENT is plotted. The values 0 to 3 then match the
				// labels on the EVENT axis.
				if (showChartCheckBox.isSelected()) {
					sHeadings3.add("SERIALNR");
					sHeadings3.add("EVENT");
					sHeadings3.add("ENTRY_DATE");
					final CategoryDataset dataset3 = createLineDataset(cResults3, sHeadings3, "");
					dataset3.setGroup(new DatasetGroup("EVENT"));

					if (dataset3.getRowCount()>0)
						aDatasets.add(dataset3);
				}
	    }
	//Status
	if (statusdata != null){
		// Status points from every table are added as one dataset at the end of the list, so they
		// take the last axis index.
		statusdata.setGroup(new DatasetGroup("STATUS"));
		if (statusdata.getRowCount()>0)
		    aDatasets.add(statusdata);
	}

	// Writing and closing flushes every sheet added during this run. A failure here is printed,
	// and the returned datasets are unaffected.
	if (exportCheckBox.isSelected() && bxls)
	{
	    try {
		workbook.write();
		workbook.close();
	    } catch (IOException e) {
		e.printStackTrace();
	    } catch (WriteException e) {
		e.printStackTrace();
	    }
	}
	return aDatasets;
    }

    /**
     * Adds each node's serial to the list for its type, ticks that type and enables its column
     * boxes. All Serials is unticked so the listed serials are what get queried.
     */
    public void addserials(ArrayList<Node> nodes) {
   	allSerialsCheckBox.setSelected(false);
   	for (Node node:nodes) {
   	    if (node.isTYPE_ANALOG() || node.isTYPE_WALL()){
   		// The "" placeholder is removed before the first real serial is added. Later nodes find a
   		// real serial at index 0 and leave it in place.
   		if (ctrllistModel.get(0).toString().equals(""))
   		    ctrllistModel.remove(0);
   		ctrllistModel.addElement(node.getSerialNo());
   		controllerCheckBox.setSelected(true);
   		setcontrollercbs(true);
   	    }else
   	    if (node.isTYPE_INTERFACE()) {
   		if (intrflistModel.get(0).toString().equals(""))
   		    intrflistModel.remove(0);
   		intrflistModel.addElement(node.getSerialNo());
   		intrflist.setSelectedIndex(ctrllistModel.getSize()-1);
   		interfaceCheckBox.setSelected(true);
   		setinterfcbs(true);
   	    }else
   	    if (node.isTYPE_FLOW()) {
   		if (flowlistModel.get(0).toString().equals(""))
 		    flowlistModel.remove(0);
   		flowlistModel.addElement(node.getSerialNo());
   		flowlist.setSelectedIndex(flowlistModel.getSize()-1);
   		flowsensorCheckBox.setSelected(true);
   		setflowcbs(true);
   	    }
   	}
   	// Every entry in each list is selected at the end, including the "" placeholder if no node of
   	// that type was added, which replaces any single selection made in the loop.
   	int end = ctrllist.getModel().getSize()-1;
   	if (end >= 0)
   	    ctrllist.setSelectionInterval(0, end);
   	end = intrflist.getModel().getSize()-1;
   	if (end >= 0)
   	    intrflist.setSelectionInterval(0, end);
   	end = flowlist.getModel().getSize()-1;
   	if (end >= 0)
   	    flowlist.setSelectionInterval(0, end);
       }
    /**
     * Unticks the node types and disables and clears their dependent boxes, but leaves the serial
     * lists, time window and export settings unchanged.
     */
    public void clearSelection() {

        controllerCheckBox.setSelected(false);
        setcontrollercbs(false);
	setctrlbitscbs(false);
        statusCheckBox.setSelected(false);
        chlpCheckBox.setSelected(false);

        interfaceCheckBox.setSelected(false);
        setinterfcbs(false);
	setintrfbitscbs(false);

	flowsensorCheckBox.setSelected(false);
	setflowcbs(false);

        eventsCheckBox.setSelected(false);
        seteventcbs(false);
    }

    /**
     * Turns one result set into a category dataset. For each row, every column between the first
     * (serial) and the last (timestamp) becomes a value whose series is the heading, plus the
     * serial if given, and whose category is the timestamp string. Status headings are split into
     * one point per ticked bit in statusdata instead. It returns an empty dataset for a null
     * result set.
     */
    public CategoryDataset createLineDataset(ResultSet cResults,ArrayList<String> sHeadings, String serial) {
	final DefaultCategoryDataset data = new DefaultCategoryDataset();
	int ncount = 0;
	if (cResults != null)
	{
	    try {
		// ncount equals the number of selected columns, so column ncount is ENTRY_DATE. This holds
		// only while headings and select list are built in step.
		ncount = sHeadings.size();
		int nextrow = 0;
		int progress = 0;
		while (cResults.next())
		{
		    // Progress advances by one every 100 rows and wraps back to 1 after reaching 99. For
		    // example, it reaches 99 at row 9900 and drops back to 1 at row 10000, so the monitor
		    // never hits 100 and closes mid-read.
		    if ((++nextrow) == 100){
			if (progress==99)
			    progress = 0;
			progress++;
			monitor.setProgress(progress);
			nextrow = 0;
		    }
		    // Cancel on the monitor stops reading rows. Rows already read stay in the dataset.
		    if (monitor.isCanceled())
			break;
		    // first column is the serial, last column the entry date
		    for (int i=2; i<ncount; i++)
		    {
			// Column i holds heading i-1. For example, with the headings SERIALNR, SPACETEMP,
			// COTEMP, ENTRY_DATE, i=2 reads SPACETEMP, i=3 reads COTEMP, and column 4 gives the
			// timestamp.
			String sHeading = sHeadings.get(i-1);
			final Timestamp ts = cResults.getTimestamp(ncount);
			final Calendar cal = Calendar.getInstance();
			cal.setTime(ts);
			// The value is truncated to int and each ticked bit is tested by dividing by its
			// weight and checking for odd. A set bit adds a point whose value is the label index
			// on the STATUS axis, for example 1 for isTemp and 7 for isOC.
			if (sHeading.equals("ControlSTATUS")||sHeading.equals("InterfaceSTATUS")) {
			    if (statusdata==null)
				statusdata = new DefaultCategoryDataset();
			    int nvalue = (int)cResults.getDouble(i);
			    if (controllerCheckBox.isSelected()) {
				if (((nvalue/1)%2)==1 && istempCheckBox.isSelected()) {
				    // Each bit is given its own seconds value before Calendar.toString is used as
				    // the category. This keeps the points for several bits of one row apart, since
				    // a point with the same series and category would otherwise replace the
				    // previous one.
				    cal.set(Calendar.SECOND, 1);
				    statusdata.addValue(1D, sHeading, String.valueOf(cal));
				}
				if (((nvalue/2)%2)==1 && iscoCheckBox.isSelected()) {
				    cal.set(Calendar.SECOND, 2);
				    statusdata.addValue(2D, sHeading, String.valueOf(cal));
				}
				if (((nvalue/4)%2)==1 && issp1CheckBox.isSelected()) {
				    cal.set(Calendar.SECOND, 3);
				    statusdata.addValue(3D, sHeading, String.valueOf(cal));
				}
				if (((nvalue/8)%2)==1 && issp2CheckBox.isSelected()) {
				    cal.set(Calendar.SECOND, 4);
				    statusdata.addValue(4D, sHeading, String.valueOf(cal));
				}
				if (((nvalue/32)%2)==1  && isfahrenheitCheckBox.isSelected()) {
				    cal.set(Calendar.SECOND, 6);
				    statusdata.addValue(6D, sHeading, String.valueOf(cal));
				}
			    }
			    if (interfaceCheckBox.isSelected()) {
				if (((nvalue/64)%2)==1 && ismotorocCheckBox.isSelected()) {
				    cal.set(Calendar.SECOND, 7);
				    statusdata.addValue(7D, sHeading, String.valueOf(cal));
				}
				if (((nvalue/128)%2)==1 && ismotorfaultCheckBox.isSelected()) {
				    cal.set(Calendar.SECOND, 8);
				    statusdata.addValue(8D, sHeading, String.valueOf(cal));
				}
				if (((nvalue/256)%2)==1 && isheatingCheckBox.isSelected()) {
				    cal.set(Calendar.SECOND, 9);
				    statusdata.addValue(9D, sHeading, String.valueOf(cal));
				}
				if (((nvalue/512)%2)==1 && iscoolingCheckBox.isSelected()) {
				    cal.set(Calendar.SECOND, 10);
				    statusdata.addValue(10D, sHeading, String.valueOf(cal));
				}
				if (((nvalue/1024)%2)==1 && isheatCheckBox.isSelected()) {
				    cal.set(Calendar.SECOND, 11);
				    statusdata.addValue(11D, sHeading, String.valueOf(cal));
				}
				if (((nvalue/2048)%2)==1 && isheatmaxCheckBox.isSelected()) {
				    cal.set(Calendar.SECOND, 12);
				    statusdata.addValue(12D, sHeading, String.valueOf(cal));
				}
				if (((nvalue/4096)%2)==1 && ismotormanCheckBox.isSelected()) {
				    cal.set(Calendar.SECOND, 13);
				    statusdata.addValue(13D, sHeading, String.valueOf(cal));
				}
				if (((nvalue/8192)%2)==1  && isheatermanCheckBox.isSelected()) {
				    cal.set(Calendar.SECOND, 14);
				    statusdata.addValue(14D, sHeading, String.valueOf(cal));
				}
				if (((nvalue/16384)%2)==1  && ismotordisCheckBox.isSelected()) {
				    cal.set(Calendar.SECOND, 15);
				    statusdata.addValue(15D, sHeading, String.valueOf(cal));
				}
				if (((nvalue/32768)%2)==1  && isheaterdisCheckBox.isSelected()) {
				    cal.set(Calendar.SECOND, 16);
				    statusdata.addValue(16D, sHeading, String.valueOf(cal));
				}
			    }
			} else {
			    // DefaultCategoryDataset.setValue replaces any value already stored for the same
			    // series and category, so two rows with the same timestamp in one series keep only
			    // the later value.
			    if (!serial.equals(""))
				data.setValue(cResults.getDouble(i), sHeading+":"+serial, String.valueOf(cResults.getTimestamp(ncount)));
			    else
				data.setValue(cResults.getDouble(i), sHeading, String.valueOf(cResults.getTimestamp(ncount)));
			}
		    }
		}
		// 99 stays below the monitor's maximum, so the dialog stays open until the worker's done
		// sets 100.
		monitor.setProgress(99);
	    } catch (SQLException e) {
		e.printStackTrace();
	    }
	}
	return data;
    }

    /**
     * Runs the query and chart build synchronously on the calling thread. If any type is ticked,
     * monitor must already exist from an earlier update or export, because the query code writes
     * notes and progress to it.
     */
    public boolean doUpdate() {
	chartdcd = querystringchange();
	chart = updateChart(chartdcd);
	chartPanel.setChart(chart);
	repaint();
	validate();
	return true;
    }


    /**
     * Starts a zone flow export unless the previous one is still running, in which case the user
     * is told to wait. A new monitor is created with zero popup delay, so the dialog appears
     * immediately.
     */
    public void exportZoneFlow(ActionEvent e){
    	try {
 		if (zoneflowexport_worker!=null){
 		  if (zoneflowexport_worker.isDone()){
 			monitor = new ProgressMonitor(this, "Exporting zone table... ", "Wait..", 0, 100);
 			monitor.setMillisToPopup(0);
 			monitor.setMaximum(100);
 			monitor.setMillisToDecideToPopup(0);
 			zoneflowexport_worker = new ChartQueryZoneFlowWorker();
 			zoneflowexport_worker.execute();
 		  }else{
 		    JOptionPane.showMessageDialog(this, "Last export still busy stopping", "Wait", JOptionPane.WARNING_MESSAGE);
 		  }
 		} else {
 		  monitor = new ProgressMonitor(this, "Exporting zone table... ", "Wait..", 0, 100);
 		  monitor.setMillisToPopup(0);
 		  monitor.setMaximum(100);
 		  monitor.setMillisToDecideToPopup(0);
 		  zoneflowexport_worker = new ChartQueryZoneFlowWorker();
 		  zoneflowexport_worker.execute();
 		}
     } catch (ClassCastException e1) {}
    }

    /**
     * Same gate as exportZoneFlow, but it starts ChartQueryChLpWorker, which calls
     * querystringChLp.
     */
    public void exportChartFrame(ActionEvent e) {
	try {
	      if (zonesexport_worker!=null){
		  if (zonesexport_worker.isDone()){
			monitor = new ProgressMonitor(this, "Exporting zones... ", "Wait..", 0, 100);
			monitor.setMillisToPopup(0);
			monitor.setMaximum(100);
			monitor.setMillisToDecideToPopup(0);
			zonesexport_worker = new ChartQueryChLpWorker();
			zonesexport_worker.execute();
		  }else{
		    JOptionPane.showMessageDialog(this, "Last export still busy stopping", "Wait", JOptionPane.WARNING_MESSAGE);
		  }
		} else {
		  monitor = new ProgressMonitor(this, "Exporting zones... ", "Wait..", 0, 100);
		  monitor.setMillisToPopup(0);
		  monitor.setMaximum(100);
		  monitor.setMillisToDecideToPopup(0);
		  zonesexport_worker = new ChartQueryChLpWorker();
		  zonesexport_worker.execute();
		}
	} catch (ClassCastException e1) {}
   }

    /**
     * Starts a chart worker only when none exists or the last one has finished. Clicks and timer
     * ticks that arrive while a worker is running are dropped without notice.
     */
    public void updateChartFrame(final ActionEvent e) {
	if ((worker == null) || worker.isDone()){
	    setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
	    final String cmd = e.getActionCommand();

	    if (cmd.equals("Update"))
		{try {
	    	    monitor = new ProgressMonitor(this, "Chart Update", "Wait..",0,100);
	    	    monitor.setMillisToDecideToPopup(0);
	    	    monitor.setMillisToPopup(0);
	    	    worker = new ChartWorker();
		    worker.execute();
	    	} catch (ClassCastException e1) {
		}
	       }
	       // execute returns at once, so the wait cursor shows only for the moment it takes to
	       // schedule the worker. The ProgressMonitor is what shows the work in progress.
	       setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
	}
    }

    /**
     * Enables or disables the interface column boxes, including interface occupancy. Disabling
     * also unticks them, because the queries read isSelected and not isEnabled.
     */
    public void setinterfcbs(Boolean bset) {
   	motorminCheckBox.setEnabled(bset);
   	motormaxCheckBox.setEnabled(bset);
        motorgotoCheckBox.setEnabled(bset);
        posCheckBox.setEnabled(bset);
        maxCheckBox.setEnabled(bset);
        outCheckBox.setEnabled(bset);
        occupancyDiffCtrlCheckBox.setEnabled(bset);
        if (!bset) {
            motorminCheckBox.setSelected(bset);
            motormaxCheckBox.setSelected(bset);
            motorgotoCheckBox.setSelected(bset);
            posCheckBox.setSelected(bset);
            maxCheckBox.setSelected(bset);
            outCheckBox.setSelected(bset);
            occupancyDiffCtrlCheckBox.setSelected(bset);
        }
    }

    /**
     * Enables or disables the interface status-bit boxes, unticking them when disabled so no
     * hidden bit filter reaches the query or the status chart.
     */
    public void setintrfbitscbs(Boolean bset) {
	ismotorocCheckBox.setEnabled(bset);
	ismotorfaultCheckBox.setEnabled(bset);
        isheatingCheckBox.setEnabled(bset);
        iscoolingCheckBox.setEnabled(bset);
        isheatCheckBox.setEnabled(bset);
        isheatmaxCheckBox.setEnabled(bset);
        ismotormanCheckBox.setEnabled(bset);
        isheatermanCheckBox.setEnabled(bset);
        ismotordisCheckBox.setEnabled(bset);
        isheaterdisCheckBox.setEnabled(bset);
        if (!bset) {
            ismotorocCheckBox.setSelected(bset);
            ismotorfaultCheckBox.setSelected(bset);
            isheatingCheckBox.setSelected(bset);
            iscoolingCheckBox.setSelected(bset);
            isheatCheckBox.setSelected(bset);
            isheatmaxCheckBox.setSelected(bset);
            ismotormanCheckBox.setSelected(bset);
            isheatermanCheckBox.setSelected(bset);
            ismotordisCheckBox.setSelected(bset);
            isheaterdisCheckBox.setSelected(bset);
        }
    }

    /**
     * Enables or disables the four flow column boxes, unticking them when disabled.
     */
    public void setflowcbs(Boolean bset) {
   	flowflowCheckBox.setEnabled(bset);
   	flownecksizeCheckBox.setEnabled(bset);
   	flowtempCheckBox.setEnabled(bset);
   	flowpressureCheckBox.setEnabled(bset);

        if (!bset) {
            flowflowCheckBox.setSelected(bset);
            flownecksizeCheckBox.setSelected(bset);
            flowtempCheckBox.setSelected(bset);
            flowpressureCheckBox.setSelected(bset);
        }
    }

    /**
     * Enables or disables the controller column boxes, including controller occupancy, unticking
     * them when disabled.
     */
    public void setcontrollercbs(Boolean bset) {
        spacetempCheckBox.setEnabled(bset);
        cotempCheckBox.setEnabled(bset);
        sp1CheckBox.setEnabled(bset);
        sp2CheckBox.setEnabled(bset);
        activespCheckBox.setEnabled(bset);
        flowcheckBox.setEnabled(bset);
        occupancyWallstatCheckBox.setEnabled(bset);
        if (!bset) {
            spacetempCheckBox.setSelected(bset);
            cotempCheckBox.setSelected(bset);
            sp1CheckBox.setSelected(bset);
            sp2CheckBox.setSelected(bset);
            activespCheckBox.setSelected(bset);
            flowcheckBox.setSelected(bset);
            occupancyWallstatCheckBox.setSelected(bset);
        }
    }
    /**
     * Enables or disables the controller status-bit boxes, unticking them when disabled.
     */
    public void setctrlbitscbs(Boolean bset) {
	istempCheckBox.setEnabled(bset);
	iscoCheckBox.setEnabled(bset);
        issp1CheckBox.setEnabled(bset);
	issp2CheckBox.setEnabled(bset);
        isfahrenheitCheckBox.setEnabled(bset);
        if (!bset) {
            istempCheckBox.setSelected(bset);
	    iscoCheckBox.setSelected(bset);
            issp1CheckBox.setSelected(bset);
	    issp2CheckBox.setSelected(bset);
            isfahrenheitCheckBox.setSelected(bset);
        }
    }

    public void seteventcbs(Boolean bset) {

    }

    public void allSerialsCBSelect(ActionEvent e) {
    }

    /**
     * Resets the type boxes and then empties each serial list back to its single "" placeholder.
     */
    public void allClear(ActionEvent e) {
        clearSelection();

	ctrllistModel.clear();
	ctrllistModel.addElement("");
	intrflistModel.clear();
	intrflistModel.addElement("");
	flowlistModel.clear();
	flowlistModel.addElement("");
    }

    /**
     * Keeps the dependent boxes in step with the type box that changed. The column boxes follow
     * the type box directly, while the bit boxes come on only when both the type and Status are
     * ticked. The dispatch depends on each box's action command.
     */
    public void cbNodeTypeSelect(ActionEvent e){
        final String sChanged = e.getActionCommand();
        if (sChanged.equals("TempSensor")) {
            if (controllerCheckBox.isSelected()) {
                setcontrollercbs(true);
                if (statusCheckBox.isSelected())
                    setctrlbitscbs(true);
            } else {
                setcontrollercbs(false);
		setctrlbitscbs(false);
            }
        } else if (sChanged.equals("Diffuser Controller")) {
            if (interfaceCheckBox.isSelected()) {
                setinterfcbs(true);
                if (statusCheckBox.isSelected())
		    setintrfbitscbs(true);
            } else {
		setinterfcbs(false);
		setintrfbitscbs(false);
            }
        } else if (sChanged.equals("FlowSensor")) {
            if (flowsensorCheckBox.isSelected()) {
                setflowcbs(true);
            } else {
		setflowcbs(false);
            }
        } else if (sChanged.equals("Event")) {
            if (eventsCheckBox.isSelected()) {
                seteventcbs(true);
            } else {
		seteventcbs(false);
            }
        }
    }

    /**
     * Static copy of the chart-building steps in ChartWorker, used by the constructor and
     * doUpdate. It returns null for an empty list. Each dataset i is drawn on axis i, which is
     * chosen by its group ID, and the fixed range comes from the static range fields.
     */
    public static JFreeChart updateChart(ArrayList<CategoryDataset> chartdcd) {
 	JFreeChart chart = null;
 	if (chartdcd.size()>0)
 	{
 	    chart = ChartFactory.createLineChart("Diffuser network log display", "Date Timestamp", " ", chartdcd.get(0), PlotOrientation.VERTICAL, true, true, false);
 	    chart.setBorderVisible(false);

 	    // get a reference to the plot for further customisation...
 	    CategoryPlot plot = (CategoryPlot) chart.getCategoryPlot();
 	    plot.setAxisOffset(new RectangleInsets(5.0D, 5D, 5D, 5D));

 	    plot.getDomainAxis().setTickLabelsVisible(false);
 	    for (int i=0; i<chartdcd.size();i++)
 	    {

 	        plot.setDataset(i, chartdcd.get(i));
 		    CategoryAxis domainAxis = plot.getDomainAxis();
 		    domainAxis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_45);
 		    plot.mapDatasetToRangeAxis(i, i);  //each dataset gets its own y-axis
 		    ValueAxis axis = null;
 		    if (chartdcd.get(i).getGroup().getID().equals("EVENT"))
 		    {
 		    	axis = new SymbolAxis("", new String[] {"None", "Reset", "MF", "OC"});
 		    	((SymbolAxis)axis).setGridBandsVisible(false);

 		    }else
 		    if (chartdcd.get(i).getGroup().getID().equals("STATUS"))
 		    {
 		    	axis = new SymbolAxis("", new String[] { "", "isTemp", "isCO", "isSP1", "isSP2", "", "IsFahr", "isOC", "isMF", "isHeating", "isCooling", "isHeat", "isHeatMax", "isMotorMan", "isHeaterMan", "isMotorDis", "isHeaterDis"});
		    }
 		    else
 		    {
 		    	axis = new NumberAxis("");
 		    	if (rangeCheckBox.isSelected())
 		    	{
 		    		axis.setAutoRange(false);
		    		try
		    		{
		    			double maxrange = Double.parseDouble(maxtextField.getText());
		    			double minrange = Double.parseDouble(mintextField.getText());
		    			axis.setRange(new Range(minrange, maxrange));
		    		}catch (NumberFormatException e)
		    		{
		    			e.printStackTrace();
		    			axis.setRange(new Range(0, 100));
		    		}

 		    	}
 		    }
 		    plot.setRangeAxis(i, axis);
 		    LineAndShapeRenderer renderer2 = new LineAndShapeRenderer();
 		    renderer2.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
 		    plot.setRenderer(i, renderer2);

 		 }

 	     plot.setBackgroundPaint(Color.lightGray);
 	     plot.setDomainGridlinePaint(Color.white);
 	     plot.setRangeGridlinePaint(Color.white);

 	     CategoryItemRenderer r = plot.getRenderer();
 	     if (r instanceof CategoryItemRenderer) {
 	       CategoryItemRenderer renderer = r;
 	       renderer.setSeriesVisible(0, true);
 	     }

 	     if (r instanceof LineAndShapeRenderer) {
 	       LineAndShapeRenderer renderer = (LineAndShapeRenderer) r;
 	      renderer.setBaseShapesVisible(true);
 		}
 	  }
 	return chart;
     }

    /**
     * Ticking Status enables the bit boxes only for the types that are ticked. Unticking it
     * disables and clears all bit boxes.
     */
    protected void statusCheckBox_ActionPerformed(final ActionEvent e) {
	if (statusCheckBox.isSelected()) {
	    if (interfaceCheckBox.isSelected())
		setintrfbitscbs(true);
	    if (controllerCheckBox.isSelected())
		setctrlbitscbs(true);
	}
	else {
	    setintrfbitscbs(false);
	    setctrlbitscbs(false);
	}
    }

    protected void clearButton_ActionPerformed(final ActionEvent e) {
        allClear(e);

    }

    /**
     * selectExportFileName returns "" on cancel, which leaves the field and the saved path
     * unchanged.
     */
    protected void browseButton_ActionPerformed(final ActionEvent e) {
        final String sExportfile = selectExportFileName(this, "Enter export file name", true);
        if(!sExportfile.equals("")) {
            Main.getProperties().setLastDbExp(sExportfile);
            Main.saveProperties();
            exportfiletextField.setText(sExportfile);
        }
    }

    /**
     * Opens a file chooser in the folder of the last export path, falling back to the home
     * directory when none is saved. It returns the chosen absolute path with .xls appended if
     * missing, or "" if cancelled. The title and bImage arguments are passed in but bImage is not
     * read.
     */
    public String selectExportFileName( final Component callingframe, final String sTitle, final Boolean bImage) {

	String sdefaultdir = Main.getProperties().getLastDbExp();
	if (sdefaultdir.equals("")) {
	    sdefaultdir = System.getProperty("user.home");
	}
	String sFilePath = "";
	initFileChooser();
	fileChooser.setDialogTitle(sTitle);
	fileChooser.setMultiSelectionEnabled(false);
	fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	final File dir = new File(sdefaultdir);
	final String sName = dir.getName();
	sdefaultdir = dir.getAbsolutePath();
	// The folder is found by removing the file name from the absolute path text. For example,
	// dir/log.xls gives dir/.
	sdefaultdir = sdefaultdir.replace(sName, "");
	fileChooser.setCurrentDirectory(new File(sdefaultdir));

	if (fileChooser.showOpenDialog(callingframe) == JFileChooser.APPROVE_OPTION) {
	    sFilePath = fileChooser.getSelectedFile().getAbsolutePath();
	    // The test is contains, so a name that has .xls anywhere in it is returned as typed.
	    if (!sFilePath.contains(".xls")) {
		sFilePath = sFilePath + ".xls";
	    }
	    return sFilePath;
	} else {
	    return "";
	}
    }

    /**
     * Creates a new chooser on every call, limited to .xls files while still allowing directories
     * so the user can navigate.
     */
    private void initFileChooser() {
	fileChooser = new JFileChooser();
	final FileFilter fileFilter = new FileFilter() {

	    @Override
	    public boolean accept(final File f) {
		if (f == null) {
		    return false;
		}
		if (f.getName() == null) {
		    return false;
		}
		// Directories must be accepted, or the user could not move between folders in the chooser.
		if (f.getName().endsWith(".xls")) {
		    return true;
		} else if (f.isDirectory()) {
		    return true;
		}
		return false;
	    }

	    @Override
	    public String getDescription() {
		return "export file (.xls)";
	    }
	};
	fileChooser.setFileFilter(fileFilter);
    }
}
