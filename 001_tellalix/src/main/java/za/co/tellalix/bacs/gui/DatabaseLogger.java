/*
 * Records readings from the building-control network into an embedded Derby database, and exports
 * stored readings as text or spreadsheet data. As a network observer it fills the selection frame
 * with nodes when a sync completes, and it starts or stops a Swing timer. On each tick the timer
 * writes one set of rows for every selected, active node, choosing the table by the node's type
 * code and stamping every row with one shared timestamp string. The static connection con is
 * opened lazily by start and is shared by the logging path and the static query and export
 * helpers. The export methods walk channels 0 to 3 and loops 0 to 15, build per-serial temporary
 * tables, inner-join them on the entry timestamp and append the result to a tab-separated file,
 * committing once per channel and loop.
 */
package za.co.tellalix.bacs.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.Timer;

import jxl.write.DateFormat;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.AnalogNode;
import za.co.tellalix.bacs.net.FlowNode;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.Loop;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.NetworkModelObserver;
import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.net.PdoTypes;
import za.co.tellalix.bacs.net.TempNode;
import za.co.tellalix.bacs.net.WallStatNode;
import za.co.tellalix.bacs.net.Zone;
import za.co.tellalix.bacs.util.DevLog;

/**
 * The network model drives this class's lifecycle: syncDone starts logging,
 * removedMasterController stops it, and networkModelReset clears the node list.
 */
public class DatabaseLogger implements NetworkModelObserver {
	
	/**
	 * Selection frame that receives the node rows and supplies the logging interval in seconds and
	 * the enabled flag shown to the user.
	 */
	private DBLoggerSelect dbselectFrame;
	/**
	 * Guards both the timer handler and the reset event insert; start sets it, and stop and
	 * removedMasterController clear it.
	 */
	private boolean bLogging = false;
	private boolean bSynced = false;
	/**
	 * A Swing timer, so its handler runs on the event dispatch thread; the first delay is 10
	 * seconds, and each tick replaces it with the frame's interval.
	 */
	private Timer loggingTimer;
	/**
	 * Static so that the static export and query methods use the same connection the logger writes
	 * through; it is null until openDB or start opens it.
	 */
	private static Connection con;
	/**
	 * Node list captured at the last syncDone; the tick iterates only this list, so nodes that
	 * appear later are not logged until the next sync.
	 */
	private List<Node> allNodes;
	/**
	 * Project used to check each node's logging selection; it is reloaded from the project handler
	 * on every tick.
	 */
	private GraphChanges projectRead;
	
	/**
	 * Used by getColumnValue for TIMESTAMP columns, so exported timestamps have hyphens between
	 * day, month and year.
	 */
	private static final SimpleDateFormat TIMESTAMP_FORMATTER = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
	private static DateFormat customDateFormat = new DateFormat ("dd MMM yyyy hh:mm:ss");
	private static WritableCellFormat dateFormat = new WritableCellFormat (customDateFormat);
	/**
	 * Used by getColumnValue for DATE columns.
	 */
	private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("dd-MMM-yyyy");
	
	/**
	 * Registers with the network model and creates the timer without starting it, so nothing is
	 * logged until start runs.
	 */
	public DatabaseLogger(DBLoggerSelect dbframe) {
		dbselectFrame = dbframe;
		// Clears the shared static connection, so constructing another logger detaches from con
		// any connection opened earlier.
		con = null;
		
		projectRead = null;
		
		Main.getNetworkModel().addNetworkObserver(this);
		
		loggingTimer = new Timer(10000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loggingTimer_actionPerformed(e);
			}
		});
	}

	@Override
	public void discoveredNode(Node node, MasterController mc) {
	}

	@Override
	public void networkModelReset(int channelId) {
		bSynced = false;
		
		if(allNodes != null) allNodes.clear();
		projectRead = null;
		
		// remove all nodes from selection
		dbselectFrame.removeRows();
		
		// update event table
		if(bLogging) {
			// Event 1 marks a reset. Only SERIALNR, EVENT and ENTRY_DATE are set, so CHANNEL and
			// LOOP stay null, and the database fills in the time itself through CURRENT_TIMESTAMP.
			int nEvent = 1;
			String sSerial = "";
			String sStatement = 
				"insert into EVENTTABLE (SERIALNR,EVENT,ENTRY_DATE) values ('" +
				sSerial + "'," +
				nEvent + "," + 
				"CURRENT_TIMESTAMP)";
	
			// A failed insert is printed and ignored, so the reset handling above it has already
			// completed.
			try {
				PreparedStatement psInsert = con.prepareStatement(sStatement);
				psInsert.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
			}			
		}

	}

	@Override
	public void registeredMasterController(MasterController mc) {
	}

	@Override
	public void removedMasterController(MasterController mc) {
		bSynced = false;
		bLogging = false;
		
		// remove all nodes from selection
		dbselectFrame.removeRows();
		
		stop();
	}

	@Override
	public void saveDone(boolean pass, MasterController mc) {
	}

	@Override
	public void syncDone(int pass, MasterController mc) {
		bSynced = true;
		
		// add rows
		allNodes = Main.getNetworkModel().getAllNodes();
		dbselectFrame.addRows(allNodes);
		
		projectRead = Main.getProjectHandler().getProject();
		
		if(projectRead != null && Main.getProperties().isdbLoggingEnabled() && pass == 1) {
			dbselectFrame.setLoggingEnabled(true);
			this.start();
		} else {
			dbselectFrame.setLoggingEnabled(false);
			this.stop();
		}
	}

	@Override
	public void updatedGroup(NodeGroup ng, MasterController mc) {
	}

	@Override
	public void updatedLoop(Loop loop, MasterController mc) {
	}

	/**
	 * Stores the result of opencreateDB in con, so a failed open leaves con null even though
	 * opencreateDB assigned it after a successful getConnection.
	 */
	public void openDB(String dbName) {
		con = opencreateDB(dbName);
	}

	void start()
	{
		if(con == null) {
			DevLog.logApp("starting db...");
			openDB("bacDB");
		}
		
		bLogging = true;
		loggingTimer.start();
	}

	public void stop()
	{
		bLogging = false;
		loggingTimer.stop();
	}
	
	/**
	 * Reads the interval from the frame on every tick, so a setting of 30 gives a 30000 ms delay
	 * from the next firing on. One timestamp string is built per tick and used for every insert,
	 * which is what lets the export joins match rows from different nodes by ENTRY_DATE.
	 */
	protected void loggingTimer_actionPerformed(ActionEvent e) {
		int nseconds = dbselectFrame.getTimerDelay();
		loggingTimer.setDelay(nseconds * 1000);

		if(bLogging) {
			// Reloaded on every tick, so changes to the project's logging selections take effect
			// without a resync.
			projectRead = Main.getProjectHandler().getProject();
			int nEvent = 0;

			String sStatement = null;
			String sSerial = null;
			if(allNodes != null)
			{
				Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
				// Timestamp.toString gives the JDBC escape form yyyy-mm-dd hh:mm:ss.fffffffff,
				// which the database accepts as a quoted TIMESTAMP literal.
				String scurrenttimestamp = currentTimestamp.toString();

				for(Node node : allNodes) {
					sSerial = node.getSerialNo();
					int nTypecode = node.getTypeCode();
					
					// Nodes with an empty serial are skipped, because the serial keys both every
					// row and the project's logging selection.
					if(!sSerial.equals(""))
					{
						// check project record if this node is selected for logging and if active status is true
						boolean bchbox = DBLoggerSelect.projectCheckIfLogged(projectRead, sSerial, nTypecode);
						// Only nodes that are selected in the project and currently active are
						// written; the rest are passed over without any message.
						if(bchbox && node.isActive()) {
							// The type code picks the table; codes not listed here fall to default
							// and write nothing.
							switch(nTypecode) {
							// Type code 10 nodes are read as InterfaceNode and produce an
							// interface row, an occupancy row and, if a status flag is set, an
							// event row.
							case 10:
								InterfaceNode inode = (InterfaceNode) node;
								// Only the serial is bound as a parameter; the numeric readings
								// and the timestamp are written into the SQL text.
								sStatement = 
									"insert into INTERFACETABLE (" +
									"SERIALNR,CHANNEL,LOOP,MOTORMIN,MOTORMAX,MOTORGOTO,MOTORPOS,HEATERMAX,HEATEROUT,STATUS,ENTRY_DATE) " + 
									"values (?," +
									inode.getChannelId() + ","+
									inode.getLoopNo() + ","+
									inode.getMotorMin() + "," +
									inode.getMotorMax() + "," +
									inode.getMotorGoto() + "," +
									inode.getMotorPos() + "," +
									inode.getHeatMax() + "," +
									inode.getHeatOut()+ "," +
									inode.getStatus() + "," +
									"'" + scurrenttimestamp + "')";
								
								try {
									PreparedStatement psInsert = con.prepareStatement(sStatement);
									psInsert.setString(1, sSerial);
									psInsert.executeUpdate();
								} catch (SQLException e1) {
									e1.printStackTrace();
								}
								
								sStatement = 
									"insert into OCCUPANCYTABLE (" +
									"SERIALNR,CHANNEL,LOOP,COUNT,ENTRY_DATE) " +
									"values (?," +
									inode.getChannelId() + ","+
									inode.getLoopNo() + ","+
									inode.getOccupancyCount() + "," +
									"'" + scurrenttimestamp + "')";
								
								try {
									PreparedStatement psInsert = con.prepareStatement(sStatement);
									psInsert.setString(1, sSerial);
									psInsert.executeUpdate();
								} catch (SQLException e1) {
									e1.printStackTrace();
								}
								
								// update event table
								int cmd = inode.getStatus();
								// Both flags come from the status word. When both are set, the
								// over-current check runs last, so event 3 replaces 2.
								Boolean boc = PdoTypes.Interface.isMotorOverCurrent(cmd);
								Boolean bmf = PdoTypes.Interface.isMotorFault(cmd);
								
								// get any event
								nEvent = 0;
								if(bmf) nEvent = 2; // motor fault event
								if(boc) nEvent = 3; // motor over current event
								
								// any event needs update
								if(nEvent > 0) {
									// For events 2 and 3 the serial is taken from the node, and
									// the placeholder text is used only if that serial is empty.
									sSerial = "";
									if(nEvent > 1) sSerial = inode.getSerialNo();
									if(sSerial.equals("")) sSerial = "UNKOWN SERIAL";
									sStatement = 
										"insert into EVENTTABLE (" +
										"SERIALNR,CHANNEL,LOOP,EVENT,ENTRY_DATE) " + 
										"values (?," +
										inode.getChannelId() + ","+
										inode.getLoopNo() +"," +
										nEvent +"," +
										"'" + scurrenttimestamp + "')";
				
									try {
										PreparedStatement psInsert = con.prepareStatement(sStatement);
										psInsert.setString(1, sSerial);
										psInsert.executeUpdate();
									} catch (SQLException e3) {
										e3.printStackTrace();
									}	
								}
								break;
							// Type code 7 writes an occupancy row and then, with no break, runs
							// the type code 8 branch, so the same node also gets a temperature
							// row; the cast there requires a WallStatNode to also be a TempNode.
							case 7:
								WallStatNode wnode = (WallStatNode) node;
								sStatement = 
									"insert into OCCUPANCYTABLE (" +
									"SERIALNR,CHANNEL,LOOP,COUNT,ENTRY_DATE) " +
									"values (?," +
									wnode.getChannelId() + ","+
									wnode.getLoopNo() + ","+
									wnode.getOccupancyCount() + "," +
									"'" + scurrenttimestamp + "')";
								
								try {
									PreparedStatement psInsert = con.prepareStatement(sStatement);
									psInsert.setString(1, sSerial);
									psInsert.executeUpdate();
								} catch (SQLException e1) {
									e1.printStackTrace();
								}
								// wall stats also log their temperature values
							case 8:
								// The readings are converted with String.valueOf and placed
								// directly in the SQL text as numbers.
								TempNode tempnode = (TempNode)node;
								String temp = String.valueOf(tempnode.getTemp());
								String co = String.valueOf(tempnode.getTempCO());
								String sp1 = String.valueOf(tempnode.getSetpoint1());
								String sp2 = String.valueOf(tempnode.getSetpoint2());

								cmd = tempnode.getCommand();
								Boolean bsp1 = PdoTypes.Controll.isSetpoint1(cmd);
								Boolean bsp2 = PdoTypes.Controll.isBmsSp2Enable(cmd);

								// calculate active sp
								int nsp = 0;
								if(bsp1 && bsp2) nsp = 3;
								else if(bsp1) nsp = 1;
								else if(bsp2) nsp = 2; 

								int flow = 0;
								int specialtemp = 0;
								// Flow and special temperature come only from type code 8 nodes
								// read as AnalogNode; a wall stat that reaches here through the
								// fall-through keeps both at 0.
								if(nTypecode == 8) {
									AnalogNode analog = (AnalogNode) tempnode;
									flow = analog.getFlow();
									specialtemp = analog.getFlowMin();
								}
								
								sStatement = "insert into TEMPTABLE (" +
									"SERIALNR,CHANNEL,LOOP,SPACETEMP,COTEMP,SP1,SP2,ACTIVESP,FLOW,SPECIALTEMP,STATUS,ENTRY_DATE) " +
									"values (?," +
									tempnode.getChannelId() +"," + 
									tempnode.getLoopNo() +"," +
									temp + "," +
									co + "," +
									sp1 + "," +
									sp2 + "," +
									nsp + "," +
									flow + "," +
									specialtemp + "," +
									tempnode.getCommand() + "," +
									"'" + scurrenttimestamp + "')";

								try {
									PreparedStatement psInsert = con.prepareStatement(sStatement);
									psInsert.setString(1, sSerial);
									psInsert.executeUpdate();
								} catch (SQLException e1) {
									e1.printStackTrace();
								}
								break;
							// Type code 12 writes a raw flow row, then a zone flow row with
							// figures computed from the interface nodes that share its zone or its
							// loop.
							case 12:
								FlowNode fnode = (FlowNode) node;
								sStatement = 
									"insert into FLOWTABLE (" +
									"SERIALNR,CHANNEL,LOOP,FLOW,NECKSIZE,TEMP,PRESSURE,ENTRY_DATE) " + 
									"values (?," +
									fnode.getChannelId() + ","+
									fnode.getLoopNo() + ","+
									fnode.getFlow() + "," +
									fnode.getNeckSize() + "," +
									fnode.getFlowTemp() + "," +
									fnode.getRawPressure() + "," +
									"'" + scurrenttimestamp + "')";
								try {
									PreparedStatement psInsert = con.prepareStatement(sStatement);
									psInsert.setString(1, sSerial);
									psInsert.executeUpdate();
								} catch (SQLException e2) {
									e2.printStackTrace();
								}
								
								// Defaults for when no matching group or interface is found:
								// calculated flow, total flow, diffuser count and disk position
								// are 0, and a zone of -1 means none.
								int calculatedflow = 0;
								int diffcount = 0;
								int nflowzone = -1;
								int diskpos = 0;
								MasterController mc = fnode.getChannel().getMastercontroller();
								List<NodeGroup> ngs = Main.getNetworkModel().getGroupNodes();
								// The first group whose flow node is this exact instance sets the
								// zone. That group's interface gives the calculated flow, using
								// the flow node's raw pressure and revision.
								for(NodeGroup ng : ngs) {
									if(ng.getFlowNode() == fnode) {
										nflowzone = mc.getZoneId(ng);
										InterfaceNode in = ng.getInterfaceNode();
										if(in != null) 
											calculatedflow = in.getFlow(fnode.getRawPressure(), fnode.getRevision());
										break;
									}
								}
								
								int totalflow = 0;
								// With a zone, every group in it that has an interface node adds
								// its flow at this pressure and counts toward diffcount, and
								// diskpos ends as the motor position of the last one visited. For
								// example, three interfaces giving 40, 50 and 60 produce a
								// totalflow of 150 and a diffcount of 3.
								if(nflowzone != -1) {
									for(NodeGroup ng : ngs) {
										if(mc.getZoneId(ng) == nflowzone) {
											InterfaceNode in = ng.getInterfaceNode();
											if(in != null)
											{
												int press = fnode.getRawPressure();
												totalflow += in.getFlow(press, fnode.getRevision());
												diskpos = in.getMotorPos();
												diffcount ++;
											}
										}
									}
								} else {
									// Without a zone, the interfaces on the same channel and loop
									// are summed instead, and diffcount and diskpos stay 0 on this
									// path.
									for(NodeGroup ng : ngs) {
											InterfaceNode in = ng.getInterfaceNode();
											if(in != null)
											{
												if(in.getChannelId() == fnode.getChannelId() && in.getLoopNo() == fnode.getLoopNo()) {
													int press = fnode.getRawPressure();
													totalflow += in.getFlow(press, fnode.getRevision());
												}
											}
									}
								}
								
								// A raw pressure below 10 forces both flow figures to 0: a
								// pressure of 9 logs zero flow, while a pressure of 10 keeps the
								// computed values.
								if(fnode.getRawPressure() < 10) {
									calculatedflow = 0;
									totalflow = 0;
								}
								
								sStatement = 
										"insert into ZONEFLOWTABLE (" +
										"SERIALNR,CHANNEL,LOOP,FLOW,NECKSIZE,TEMP,PRESSURE,DISKPOS,CALCFLOW,TOTALFLOW,DIFFCOUNT,ENTRY_DATE) " + 
										"values (?," +
										fnode.getChannelId() + ","+
										fnode.getLoopNo() + ","+
										fnode.getFlow() + "," +
										fnode.getNeckSize() + "," +
										fnode.getFlowTemp() + "," +
										fnode.getRawPressure() + "," +
										diskpos + "," +
										calculatedflow + "," +
										totalflow + "," +
										diffcount + "," +
										"'" + scurrenttimestamp + "')";
								try {
									PreparedStatement psInsert = con.prepareStatement(sStatement);
									psInsert.setString(1, sSerial);
									psInsert.executeUpdate();
								} catch (SQLException e2) {
									e2.printStackTrace();
								}
								break;
							default:
								break;
							}
						}
					}
				}
			}
		}	
	}
	
	/**
	 * Gives other classes the shared static connection, which is null until a database has been
	 * opened.
	 */
	public static Connection getDBConnection() {
		return con;
	}
	
	/**
	 * Clamps the delay to at least 1000 ms, so 250 becomes 1000; the next tick then overwrites the
	 * delay with the frame's interval.
	 */
	public void setLoggingDelay(int ndelay) {
		if(ndelay < 1000) ndelay = 1000;
		loggingTimer.setDelay(ndelay);
	}

	/**
	 * Opens or creates the Derby database named dbName under the user's home directory, then
	 * creates any of the six tables that chk4Table reports as missing. Every table ends with
	 * ENTRY_DATE defaulting to CURRENT_TIMESTAMP, which is the column chk4Table uses as its probe.
	 */
	protected Connection opencreateDB( String dbName)
	{
		Connection conn = null;
		
		String createString;
		String dbLoc = new StringBuilder().append(System.getProperty("user.home")).append(Main.getSep()).append(dbName).toString();
		String sdriver="org.apache.derby.jdbc.EmbeddedDriver";
		// The create=true attribute makes Derby create the database on the first connection
		// instead of failing when it does not exist.
		String url = new StringBuilder().append("jdbc:derby:").append(dbLoc).append(";create=true").toString();
		
		Statement stmt;
		
		try{
			// Loads the embedded Derby driver; if the class is absent, the error is printed and
			// getConnection below then fails with an SQLException.
			Class.forName(sdriver);
		}
		catch(java.lang.ClassNotFoundException e) {
			System.err.print("ClassNotFoundException: ");
			System.err.println(e.getMessage());
		}
		
		try {
			conn = DriverManager.getConnection(url);
			// con is set before the tables are checked; if a later step throws, this method still
			// returns null, and openDB stores that null.
			con = conn;
			DevLog.logApp("Database opened...");
			// Each table is probed and created on its own, so a database that lacks only some
			// tables gets just those added.
			if(!chk4Table(conn,"TEMPTABLE")) {
				DevLog.logApp("create new tables");
				createString = "create table TEMPTABLE " +
						"(SERIALNR varchar(32), " +
						"CHANNEL real, LOOP real, " +
						"SPACETEMP real, " +
						"COTEMP real, " +
						"SP1 real, " +
						"SP2 real, " +
						"ACTIVESP real, " +
						"FLOW real, " +
						"SPECIALTEMP real, " +
						"STATUS real, " +
						"ENTRY_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";
		
				stmt = conn.createStatement();
				stmt.executeUpdate(createString);
				stmt.close();
			}

			if(!chk4Table(conn,"INTERFACETABLE")) {
				createString = "create table INTERFACETABLE " +
						"(SERIALNR varchar(32), " +
						"CHANNEL real, LOOP real, " +
							"MOTORMIN real, " +
							"MOTORMAX real, " +
							"MOTORGOTO real," +
							"MOTORPOS real," +
							"HEATERMAX real," +
							"HEATEROUT real," +
							"STATUS real, " +
						"ENTRY_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";
		
				stmt = conn.createStatement();
				stmt.executeUpdate(createString);
				stmt.close();
			}

			if(!chk4Table(conn,"FLOWTABLE")) {
				createString = "create table FLOWTABLE " +
						"(SERIALNR varchar(32), " +
						"CHANNEL real, LOOP real, FLOW real, " +
						"NECKSIZE real, " +
							"TEMP real, PRESSURE real," +
						"ENTRY_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";
		
				stmt = conn.createStatement();
				stmt.executeUpdate(createString);
				stmt.close();
			}
			
			if(!chk4Table(conn,"ZONEFLOWTABLE")) {
				createString = "create table ZONEFLOWTABLE " +
						"(SERIALNR varchar(32), " +
						"CHANNEL real, LOOP real, FLOW real, " +
						"NECKSIZE real, " +
							"TEMP real, PRESSURE real," +
							"DISKPOS real," +
							"CALCFLOW real," +
							"TOTALFLOW real," +
							"DIFFCOUNT real," +
						"ENTRY_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";

				stmt = conn.createStatement();
				stmt.executeUpdate(createString);
				stmt.close();
			}

			if(!chk4Table(conn,"EVENTTABLE")) {
				createString = "create table EVENTTABLE " +
						"(SERIALNR varchar(32), " +
						"CHANNEL real, LOOP real, EVENT int,ENTRY_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";
		
				stmt = conn.createStatement();
				stmt.executeUpdate(createString);
				stmt.close();
			}

			if(!chk4Table(conn,"OCCUPANCYTABLE")) {
				createString = "create table OCCUPANCYTABLE " +
						"(SERIALNR varchar(32), " +
						"CHANNEL real, LOOP real, COUNT real,ENTRY_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";
		
				stmt = conn.createStatement();
				stmt.executeUpdate(createString);
				stmt.close();
			}

		}
		catch(SQLException ex) {
			// Any SQL failure, including one rethrown by chk4Table, skips the remaining table
			// creations and makes the method return null.
			System.err.println("SQLException: " + ex.getMessage());
			conn = null;
		}

		return conn;
	}

	/**
	 * Closes the shared connection and then shuts down the whole embedded Derby system; con itself
	 * is not set back to null here.
	 */
	public void closeDB()
	{
		if (con != null)
		{
			try
			{
				con.close();
				boolean gotSQLExc = false;
				try
				{
					// A Derby system shutdown always reports through an SQLException, and state
					// XJ015 signals a normal shutdown, so only that state is logged as success.
					DriverManager.getConnection("jdbc:derby:;shutdown=true");
				}
				catch (SQLException se)
				{
					if (se.getSQLState().equals("XJ015"))
					{
						gotSQLExc = true;
					}
				}
				if (!gotSQLExc)
					DevLog.logApp("Database did not shut down normally");
				else
					DevLog.logApp("Database shut down normally");
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Probes a table by selecting its ENTRY_DATE column. State 42X05, table not found, returns
	 * false; the two definition-error states and any other state are logged and rethrown. A null
	 * connection returns true, so the caller attempts no creation.
	 */
	protected static boolean chk4Table(Connection con, String sTable) throws SQLException
	{
		if(con != null) {
			try
			{
				Statement s;
				s = con.createStatement();
				s.execute("select ENTRY_DATE from " + sTable);
			}
			catch(SQLException sqle)
			{
				String theError = (sqle).getSQLState();
				if(theError.equals("42X05"))
				{
					return false;	// table not found
				}
				else if(theError.equals("42X14") || theError.equals("42821"))
				{
					DevLog.logApp("WwdChk4Table: Incorrect table definition. Drop table WISH_LIST and rerun this program");
					throw sqle;
				}
				else
				{
					DevLog.logApp("WwdChk4Table: Unhandled SQLException");
					throw sqle;
				}
			}
		}
		return true;
	}
	
	/**
	 * Runs one DDL or DML statement and returns its update count, or -1 when con is null or the
	 * statement fails. The export code depends on failures being printed and swallowed here:
	 * dropping a temporary table that does not exist yet just fails, and the sequence carries on.
	 */
	public static int updateTable(Connection con, String sCreate) {
		int nRet = -1;
		Statement s = null;
		if(con != null)
		{
			try {
				System.out.println("Update table: " + sCreate);
				s = con.createStatement();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				nRet = s.executeUpdate(sCreate);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return nRet;
	}
	
	/**
	 * Runs a query and returns its open ResultSet, or null when con is null or the query fails;
	 * the caller closes the result.
	 */
	public static ResultSet queryTable(Connection con, String sQuery) {
		ResultSet cResults = null;
		Statement s = null;
		if(con != null)
		{
			try {
				s = con.createStatement();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				cResults = s.executeQuery(sQuery);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return cResults;
	}

	/**
	 * Appends one block to the export file: a blank line, the heading, the column names joined by
	 * separator, then one separator-joined line per row. Append mode lets export call this once
	 * per channel and loop and gather every block in one file.
	 */
	public static void exportExportTable(String squery, String sexportfile, String sheading,
										ResultSet rs, String separator, ProgressMonitor monitor) {
			FileOutputStream out;
			PrintStream ps;
			
			try {
				out = new FileOutputStream(sexportfile, true);
				ps = new PrintStream(out);
				
				ResultSetMetaData metadata = rs.getMetaData();
				int columnCount = metadata.getColumnCount();
		
				// write header
				StringBuffer sb = new StringBuffer();
				sb.append("\r\n");
				sb.append(sheading + "\r\n");
				for(int i=0;i<columnCount;i++) {
					if(i!=0) sb.append(separator);
					// JDBC column indexes start at 1, hence i + 1.
					sb.append(metadata.getColumnName(i + 1));
				}
				ps.println(sb.toString());
				ps.flush();
		
				sb = new StringBuffer();
				int nextrow = 0;
				int progress = 0;
				if(++nextrow == 100) {
					if(progress == 99) progress = 0;
					progress ++;
					if(monitor!=null)
						monitor.setProgress(progress);
					nextrow = 0;
				}
		
				// write data
				while(rs.next()) {
					for(int i=0;i<columnCount;i++) {
						if(i!=0) sb.append(separator);
						sb.append(getColumnValue(rs,metadata.getColumnType(i + 1), i + 1));
					}
					ps.println(sb.toString());
					ps.flush();
					sb = new StringBuffer();
				}
		
				// Progress is set to 99 once the block is written.
				if(monitor!=null)
					monitor.setProgress(99);
				
				out.close();
				ps.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	
		}
	
	/**
	 * Writes the result set to a new sheet placed first in the workbook and named sname followed
	 * by one more than the current sheet count: with two sheets already present and sname Data,
	 * the new sheet is Data3 at index 0. Row 0 holds the column names and data starts at row 1.
	 */
	public static void exportExcel(String squery, WritableWorkbook workbook,
			ResultSet rs, String separator, ProgressMonitor monitor,String sname) {
		
			    try {
				WritableSheet[] sheets = workbook.getSheets();
				int nsheet = sheets.length;
				
				WritableSheet sheet = workbook.createSheet(sname + (nsheet+1), 0);
				ResultSetMetaData metadata = rs.getMetaData();
				int columnCount = metadata.getColumnCount();
		
				// write header
				for(int i=0;i<columnCount;i++) {
					Label label = new Label(i, 0, metadata.getColumnName(i + 1));
					sheet.addCell(label);
				}
		
				int nextrow = 0;
				int progress = 0;
				if(++nextrow == 100) {
					if(progress == 99) progress = 0;
					progress ++;
					if(monitor!=null)
						monitor.setProgress(progress);
					nextrow = 0;
				}
		
				// write data
				int nrow = 1;
				while(rs.next()) {
					for(int i=0;i<columnCount;i++) {
						try {
							String svalue = getColumnValue(rs,metadata.getColumnType(i + 1), i + 1);
							// Values containing a hyphen that do not parse as numbers, such as
							// formatted timestamps, become text with hyphens replaced by spaces;
							// the rest are written as numbers.
							if(svalue.contains("-") && !isNumber(svalue))
							{
								svalue = svalue.replace("-", " ");
								Label label = new Label(i, nrow, svalue);
								sheet.addCell(label);
							}
							else
							{
								// Plain numbers, including negative ones such as -3.5 that
								// isNumber accepts, become numeric cells.
								double dvalue = Double.parseDouble(svalue);
								jxl.write.Number number = new jxl.write.Number(i,nrow, dvalue);
								sheet.addCell(number);
								}
							}
						catch (NumberFormatException e) {
							Label label = new Label(i, nrow, getColumnValue(rs,metadata.getColumnType(i + 1), i + 1));
							sheet.addCell(label);
						}
					}
					nrow++;
				}

				if(monitor!=null)
					monitor.setProgress(99);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (WriteException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
	
		}

	/**
	 * Same layout as exportExportTable but without the heading line, again appending to the file;
	 * a file name that cannot be opened also shows an error dialog.
	 */
	public static void exportTxt(String squery, String sexportfile,
									ResultSet rs, String separator, ProgressMonitor monitor) {
		FileOutputStream out;
		PrintStream ps;
		try {
			out = new FileOutputStream(sexportfile,true);
			
			ps = new PrintStream(out);
			
			ResultSetMetaData metadata = rs.getMetaData();
			int columnCount = metadata.getColumnCount();
	
			// write header
			StringBuffer sb = new StringBuffer();
			sb.append("\r\n");
			for(int i=0;i<columnCount;i++) {
				if(i!=0) sb.append(separator);
				sb.append(metadata.getColumnName(i + 1));
			}
			ps.println(sb.toString());
			ps.flush();
	
			sb = new StringBuffer();
			int nextrow = 0;
			int progress = 0;
			if(++nextrow == 100) {
				if(progress == 99) progress = 0;
				progress ++;
				if(monitor!=null)
					monitor.setProgress(progress);
				nextrow = 0;
			}
	
			// write data
			while(rs.next()) {
				for(int i=0;i<columnCount;i++) {
					if(i!=0) sb.append(separator);
					sb.append(getColumnValue(rs,metadata.getColumnType(i + 1), i + 1));
				}
				ps.println(sb.toString());
				ps.flush();
				sb = new StringBuffer();
			}
			if(monitor!=null)
				monitor.setProgress(99);
			
			out.close();
			ps.close();
		} 
		catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(null,"Cannot use file name: " + sexportfile,"Error",JOptionPane.ERROR_MESSAGE );
			e.printStackTrace();
		}
		catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Quotes a value as an SQL string literal and doubles any embedded single quotes, so it's
	 * becomes 'it''s'. A null value becomes the literal 'null' through String.valueOf.
	 */
	private static String sqlString(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Accepts only letters, digits and underscores, because the export queries append serials to
	 * column aliases and place them inside quoted literals; A1_2 passes and 12-34 fails. An empty
	 * string passes, since the loop finds nothing to reject.
	 */
	private static boolean isSqlNamePart(String value) {
		for(int i=0;i<value.length();i++) {
			char c = value.charAt(i);
			if(c != '_' && !Character.isLetterOrDigit(c)) return false;
		}
		return true;
	}

	/**
	 * Used by exportExcel to tell signed numbers apart from hyphenated text such as dates.
	 */
	private static boolean isNumber(String value) {
		try {
			Double.parseDouble(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	// Turning auto-commit back on also commits the readings logged meanwhile on the shared
	// connection.
	private static void endExport() {
		try {
			con.setAutoCommit(true);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts one column of the current row to text according to its JDBC type; SQL NULL and
	 * unlisted types both give an empty string, never null.
	 */
	private static String getColumnValue(ResultSet rs, int colType, int colIndex)
			throws SQLException, IOException {

		String value = "";
		switch (colType) {
		case Types.BIT:
		case Types.JAVA_OBJECT:
			Object obj = rs.getObject(colIndex);
			if (obj != null) {
				value = String.valueOf(obj);
			}
			break;
		case Types.BOOLEAN:
			boolean b = rs.getBoolean(colIndex);
			if (!rs.wasNull()) {
				value = Boolean.valueOf(b).toString();
			}
			break;
		case Types.CHAR:
		case Types.LONGVARCHAR:
		case Types.VARCHAR:
			value = rs.getString(colIndex);
			break;
		case Types.DATE:
			Date date = rs.getDate(colIndex);
			if (date != null) {
				value = DATE_FORMATTER.format(date);
			}
			break;
		case Types.TIME:
			Time t = rs.getTime(colIndex);
			if (t != null) {
				value = t.toString();
			}
			break;
		// Formatted with TIMESTAMP_FORMATTER, giving day, abbreviated month and year joined by
		// hyphens, which exportExcel then writes as text with spaces.
		case Types.TIMESTAMP:
			Timestamp tstamp = rs.getTimestamp(colIndex);
			if (tstamp != null) {
				value = TIMESTAMP_FORMATTER.format(tstamp);
			}
			break;
		case Types.BIGINT:
		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
		case Types.NUMERIC:
			// Every logged measurement column is real and passes through doubleValue, so a stored
			// 21 prints as 21.0.
			BigDecimal bd = rs.getBigDecimal(colIndex);
			if (bd != null) {
				value = new StringBuilder().append(bd.doubleValue()).toString();
			}
			break;
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			// wasNull tells a real 0 apart from SQL NULL, which stays empty; the int EVENT column
			// takes this branch.
			int intValue = rs.getInt(colIndex);
			if (!rs.wasNull()) {
				value = new StringBuilder().append(intValue).toString();
			}
			break;
		default:
			value = "";
		}
		if (value == null) {
			value = "";
		}
		return value;
	}

	@Override
	public void updatedZone(Zone zone, MasterController mc) {
	}

	@Override
	public void StructureChange() {
	}

	/**
	 * Exports zone flow readings for channels 0 to 3 and loops 0 to 15 between starttime and
	 * endtime. For each distinct serial it copies that serial's rows with every column renamed to
	 * carry the serial as a suffix, then chains inner joins on the entry timestamp into
	 * EXPORTTABLE1, EXPORTTABLE2 and so on, and appends the last table to the file. monitor is
	 * called directly, and cancelling it skips the remaining channel and loop steps.
	 */
	public static void exportzoneflow(String sexportfile, String starttime,
									String endtime, ProgressMonitor monitor) {
		String sQuery = "";
		Boolean bexport = false;
		
		ResultSet rs_zoneflow = null;
		for(int ch=0; ch<4; ch++) {
			for(int lp=0;lp<16;lp++) {
				if(!monitor.isCanceled()) {
					// Progress follows the loop only and restarts for each channel: lp 0 gives 0,
					// lp 7 gives 46 and lp 15 gives 100.
					int nmon = (100 * lp) / 15;
					monitor.setProgress(nmon);
					// Channels are shown 1-based and loops 0-based, the same as in the export
					// heading.
					monitor.setNote("Channel "+(ch+1)+" Loop "+lp);
					
					sQuery = "select DISTINCT SERIALNR from ZONEFLOWTABLE where " +
							"(CHANNEL=" + ch +") and (LOOP=" + lp + ") and " +
							"(ENTRY_DATE Between " + sqlString(starttime) + " And " + sqlString(endtime) + ")";
					
					Statement s = null;
					if(con != null) {
						try {
							// Auto-commit is off while the temporary tables are built and is
							// restored after the commit; on an SQLException, endExport restores
							// it.
							con.setAutoCommit(false);
							s = con.createStatement();
							rs_zoneflow = s.executeQuery(sQuery);
							
							ResultSetMetaData md_zoneflow = rs_zoneflow.getMetaData();
							
							int n = 0;
							
							// add the zone flow data
							String serial_zoneflow = "";
							while(rs_zoneflow.next()) {
								try {
									String next_serial_zoneflow = getColumnValue(rs_zoneflow,md_zoneflow.getColumnType(1), 1);
									// Serials that fail the name check are skipped before being
									// pasted into aliases and quoted literals.
									if(!isSqlNamePart(next_serial_zoneflow)) continue;
									String prev_serial_zoneflow = serial_zoneflow;
									serial_zoneflow = next_serial_zoneflow;
									
									// Suffixing every alias with the serial keeps the column names
									// unique when several serials' tables are joined side by side.
									sQuery = 
										"select ZONEFLOWTABLE.ENTRY_DATE as ENTRY_DATE_" + serial_zoneflow + ", ZONEFLOWTABLE.SERIALNR as FlowSerial_" + serial_zoneflow + ", ZONEFLOWTABLE.CHANNEL as FlowChannel_" + serial_zoneflow + ", ZONEFLOWTABLE.LOOP as FlowLoop_" + 
										serial_zoneflow + ", ZONEFLOWTABLE.FLOW as FlowRawflow_" + serial_zoneflow + ", ZONEFLOWTABLE.NECKSIZE as FlowNecksize_" + serial_zoneflow + ", ZONEFLOWTABLE.TEMP as FlowTemp_" + serial_zoneflow + 
											", ZONEFLOWTABLE.PRESSURE as FlowPressure_" + serial_zoneflow + ", ZONEFLOWTABLE.DISKPOS as FlowDiskpos_" + serial_zoneflow + ", ZONEFLOWTABLE.CALCFLOW as FlowCalcFlow_" + serial_zoneflow + ", ZONEFLOWTABLE.TOTALFLOW as FlowTotalFlow_" + serial_zoneflow + 
											", ZONEFLOWTABLE.DIFFCOUNT as FlowDiffuserCount_" + serial_zoneflow +
										" from ZONEFLOWTABLE " +
											"where ZONEFLOWTABLE.SERIALNR='" + serial_zoneflow + "'" +
												" and (CHANNEL=" + ch +") and (LOOP=" + lp + ")" +
												" and (ZONEFLOWTABLE.ENTRY_DATE Between " + sqlString(starttime) + " And " + sqlString(endtime) + ")";
					
									
									// Drop, create WITH NO DATA and insert rebuild the temporary
									// table with this query's column layout and rows; on first use
									// the drop fails without effect inside updateTable.
									String sDrop = "drop table TMPZONEFLOWTABLE";
									updateTable(con, sDrop);
									
									String sCreate = "create table TMPZONEFLOWTABLE as " + sQuery + " WITH NO DATA";
									updateTable(con, sCreate);
									
									String sInsert = "insert into TMPZONEFLOWTABLE " + sQuery;
									updateTable(con, sInsert);
									
									// export
									if(n==0) {
										sQuery = "select * from TMPZONEFLOWTABLE";
										
										n++;
										sDrop = "drop table EXPORTTABLE" + n;
										updateTable(con, sDrop);
										
										sCreate = "create table EXPORTTABLE" + n + " as " + sQuery + " WITH NO DATA";
										updateTable(con, sCreate);
										
										sInsert = "insert into EXPORTTABLE" + n + " " + sQuery;
										updateTable(con, sInsert);
										
										bexport = true;
									} else {
										// Each later serial joins on the previous serial's
										// ENTRY_DATE column equalling its own, which pairs rows
										// logged in the same timer tick because every tick stamps
										// all nodes with one timestamp. With serials A, B and C,
										// EXPORTTABLE1 holds A, EXPORTTABLE2 joins A to B and
										// EXPORTTABLE3 adds C. A tick missing for any serial drops
										// out of the result.
										sQuery = "select * from EXPORTTABLE" + n +
												" INNER JOIN " +
												"TMPZONEFLOWTABLE ON " +
												"(EXPORTTABLE" + n + ".ENTRY_DATE_" + prev_serial_zoneflow + " = " + "TMPZONEFLOWTABLE.ENTRY_DATE_" + serial_zoneflow + ")";
										
										n++;
										sDrop = "drop table EXPORTTABLE" + n;
										updateTable(con, sDrop);
										
										sCreate = "create table EXPORTTABLE" + n + " as " + sQuery + " WITH NO DATA";
										updateTable(con, sCreate);
										
										sInsert = "insert into EXPORTTABLE" + n + " " + sQuery;
										updateTable(con, sInsert);

										bexport = true;
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							rs_zoneflow.close();
							
							s.close();
							
							// Only the last table of the chain, EXPORTTABLEn, is written, as a
							// tab-separated block headed with the channel and loop.
							if(bexport) {
								String sExportCh = "select * from EXPORTTABLE" + n;
								ResultSet rs3 = queryTable(con, sExportCh);
								exportExportTable(sExportCh, sexportfile,"Export Channel: " + (ch+1) + " Loop: " + (lp), rs3, "\t",monitor);
								rs3.close();
								bexport = false;
							}
		
							// Commits the temporary and export tables built for this channel and
							// loop, then restores auto-commit for the logger's inserts.
							con.commit();
							con.setAutoCommit(true);
		
						}
						catch (SQLException e) {
							e.printStackTrace();
							endExport();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Exports interface, controller and flow readings for channels 0 to 3 and loops 0 to 15 in the
	 * same way as exportzoneflow, chaining joins on entry timestamps; controller and flow tables
	 * are joined to the current interface's timestamp column.
	 */
	public static void export(String sexportfile, String starttime,
			String endtime, ProgressMonitor monitor) {	

		String sQuery = "";
		Boolean bexport = false;

		for(int ch=0; ch<4; ch++) {
			for(int lp=0;lp<16;lp++) {
				if(!monitor.isCanceled()) {
					int nmon = (100 * lp) / 15;
					monitor.setProgress(nmon);
					monitor.setNote("Channel "+(ch+1)+" Loop "+lp);
					
					// The serial lists for interfaces, temperature controllers and flow sensors in
					// this channel and loop are fetched up front through queryTable.
					sQuery = "select DISTINCT SERIALNR from INTERFACETABLE where " +
							"(CHANNEL=" + ch +") and (LOOP=" + lp + ") and " +
							"(ENTRY_DATE Between " + sqlString(starttime) + " And " + sqlString(endtime) + ")";
					ResultSet rs_interfaces = queryTable(con, sQuery);
					
					sQuery = "select DISTINCT SERIALNR from TEMPTABLE where " +
							"(CHANNEL=" + ch +") and (LOOP=" + lp + ") and " +
							"(ENTRY_DATE Between " + sqlString(starttime) + " And " + sqlString(endtime) + ")";
					ResultSet rs_controllers = queryTable(con, sQuery);
					
					sQuery = "select DISTINCT SERIALNR from FLOWTABLE where " +
							"(CHANNEL=" + ch +") and (LOOP=" + lp + ") and " +
							"(ENTRY_DATE Between " + sqlString(starttime) + " And " + sqlString(endtime) + ")";
					ResultSet rs_flows = queryTable(con, sQuery);
					
					try {
						con.setAutoCommit(false);
						
						ResultSetMetaData md_interfaces = rs_interfaces.getMetaData();
						ResultSetMetaData md_controllers = rs_controllers.getMetaData();
						ResultSetMetaData md_flows = rs_flows.getMetaData();
						
						int n = 0;
						
						// start interfaces
						String serial_interface = "";
						while(rs_interfaces.next()) {
							try {
								String next_serial_interface = getColumnValue(rs_interfaces,md_interfaces.getColumnType(1), 1);
								if(!isSqlNamePart(next_serial_interface)) continue;
								String prev_serial_interface = serial_interface;
								serial_interface = next_serial_interface;
								
								System.out.println("Interface serial: " + serial_interface);
								System.out.println("PrevInterface serial: " + prev_serial_interface);
								
								// add interface table
								sQuery = 
									"select INTERFACETABLE.ENTRY_DATE as ENTRY_DATE_" + serial_interface + ", INTERFACETABLE.SERIALNR as IntrSerial_" + serial_interface + ", INTERFACETABLE.CHANNEL as IntrChannel_" + serial_interface + ", INTERFACETABLE.LOOP as IntrLoop_" + 
									serial_interface + ", INTERFACETABLE.MOTORMIN as IntrMotorMin_" + serial_interface + ", INTERFACETABLE.MOTORMAX as IntrMotorMax_" + serial_interface + ", INTERFACETABLE.MOTORGOTO as IntrMotorGoto_" + serial_interface + 
										", INTERFACETABLE.MOTORPOS as IntrMotorPos_" + serial_interface + ", INTERFACETABLE.HEATERMAX as IntrHeaterMax_" + serial_interface + ", INTERFACETABLE.HEATEROUT as IntrHeaterOut_" + serial_interface + ", INTERFACETABLE.STATUS as IntrStatus_" + serial_interface + " " +
									"from INTERFACETABLE " +
										"where INTERFACETABLE.SERIALNR='" + serial_interface + "'" +
											" and (CHANNEL=" + ch +") and (LOOP=" + lp + ")" +
											" and (INTERFACETABLE.ENTRY_DATE Between " + sqlString(starttime) + " And " + sqlString(endtime) + ")";
				
								
								String sDrop = "drop table TMPINTFTABLE";
								updateTable(con, sDrop);
								
								String sCreate = "create table TMPINTFTABLE as " + sQuery + " WITH NO DATA";
								updateTable(con, sCreate);
								
								String sInsert = "insert into TMPINTFTABLE " + sQuery;
								updateTable(con, sInsert);
								
								
								// export
								if(n==0) {
									sQuery = "select * from TMPINTFTABLE";
									
									n++;
									sDrop = "drop table EXPORTTABLE" + n;
									updateTable(con, sDrop);
									
									sCreate = "create table EXPORTTABLE" + n + " as " + sQuery + " WITH NO DATA";
									updateTable(con, sCreate);
									
									sInsert = "insert into EXPORTTABLE" + n + " " + sQuery;
									updateTable(con, sInsert);
									
									bexport = true;
								} else {
									sQuery = "select * from EXPORTTABLE" + n +
											" INNER JOIN " +
											"TMPINTFTABLE ON " +
											"(EXPORTTABLE" + n + ".ENTRY_DATE_" + prev_serial_interface + " = " + "TMPINTFTABLE.ENTRY_DATE_" + serial_interface + ")";
									
									n++;
									sDrop = "drop table EXPORTTABLE" + n;
									updateTable(con, sDrop);
									
									sCreate = "create table EXPORTTABLE" + n + " as " + sQuery + " WITH NO DATA";
									updateTable(con, sCreate);
									
									sInsert = "insert into EXPORTTABLE" + n + " " + sQuery;
									updateTable(con, sInsert);

									bexport = true;
								}
								
								// add the controller
								while(rs_controllers.next()) {
									String serial_controller = getColumnValue(rs_controllers,md_controllers.getColumnType(1), 1);
									if(!isSqlNamePart(serial_controller)) continue;
									
									// Controller columns come from TEMPTABLE, and SPECIALTEMP is
									// not among them.
									sQuery = 
										"select ENTRY_DATE as ENTRY_DATE_" + serial_controller + ", SERIALNR as CtrlSerial_" + serial_controller + ", CHANNEL as CtrlChannel_" + serial_controller + ", LOOP as CtrlLoop_" + 
										serial_controller + ", SPACETEMP as CtrlSpacetemp_" + serial_controller + ", COTEMP as CtrlCoTemp_" + serial_controller + ", SP1 as CtrlSp1_" + serial_controller + ", SP2 as CtrlSp2_" + serial_controller + 
											", ACTIVESP as CtrlActiveSp_" + serial_controller + ", FLOW as CtrlFlow_" + serial_controller + ", STATUS as CtrlStatus_" + serial_controller + " " +
										"from TEMPTABLE " +
											"where SERIALNR='" + serial_controller + "'" +
												" and (CHANNEL=" + ch +") and (LOOP=" + lp + ")" +
												" and (ENTRY_DATE Between " + sqlString(starttime) + " And " + sqlString(endtime) + ")";
					
									
									sDrop = "drop table TMPCTRLTABLE";
									updateTable(con, sDrop);
									
									sCreate = "create table TMPCTRLTABLE as " + sQuery + " WITH NO DATA";
									updateTable(con, sCreate);
									
									sInsert = "insert into TMPCTRLTABLE " + sQuery;
									updateTable(con, sInsert);
									
									
									// interface + controller table export
									sQuery = "select * from EXPORTTABLE" + n +
												" INNER JOIN " +
												"TMPCTRLTABLE ON " +
												"(EXPORTTABLE" + n + ".ENTRY_DATE_" + serial_interface + " = " + "TMPCTRLTABLE.ENTRY_DATE_" + serial_controller + ")";
									
									n++;
									sDrop = "drop table EXPORTTABLE" + n;
									updateTable(con, sDrop);
									
									sCreate = "create table EXPORTTABLE" + n + " as " + sQuery + " WITH NO DATA";
									updateTable(con, sCreate);
									
									sInsert = "insert into EXPORTTABLE" + n + " " + sQuery;
									updateTable(con, sInsert);
									
									bexport = true;
								}
								
								// add the flow data
								while(rs_flows.next()) {
									String serial_flow = getColumnValue(rs_flows,md_flows.getColumnType(1), 1);
									if(!isSqlNamePart(serial_flow)) continue;
									
									sQuery = 
										"select ENTRY_DATE as ENTRY_DATE_" + serial_flow + ", SERIALNR as FlowSerial_" + serial_flow + ", CHANNEL as FlowChannel_" + serial_flow + ", LOOP as FlowLoop_" + 
										serial_flow + ", FLOW as FlowFlow_" + serial_flow + ", NECKSIZE as FlowNeckS_" + serial_flow + ", TEMP as FlowTemp_" + serial_flow + ", PRESSURE as FlowPress_" + serial_flow + " " +
										"from FLOWTABLE " +
											"where SERIALNR='" + serial_flow + "'" +
												" and (CHANNEL=" + ch +") and (LOOP=" + lp + ")" +
												" and (ENTRY_DATE Between " + sqlString(starttime) + " And " + sqlString(endtime) + ")";
					
									
									sDrop = "drop table TMPFLOWTABLE";
									updateTable(con, sDrop);
									
									sCreate = "create table TMPFLOWTABLE as " + sQuery + " WITH NO DATA";
									updateTable(con, sCreate);
									
									sInsert = "insert into TMPFLOWTABLE " + sQuery;
									updateTable(con, sInsert);
									
									
									// interface + flow table export
									sQuery = "select * from EXPORTTABLE" + n +
												" INNER JOIN " +
												"TMPFLOWTABLE ON " +
												"(EXPORTTABLE" + n + ".ENTRY_DATE_" + serial_interface + " = " + "TMPFLOWTABLE.ENTRY_DATE_" + serial_flow + ")";
									
									n++;
									sDrop = "drop table EXPORTTABLE" + n;
									updateTable(con, sDrop);
									
									sCreate = "create table EXPORTTABLE" + n + " as " + sQuery + " WITH NO DATA";
									updateTable(con, sCreate);
									
									sInsert = "insert into EXPORTTABLE" + n + " " + sQuery;
									updateTable(con, sInsert);
									
									bexport = true;
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
						// The file is written once per channel and loop, after all serials have
						// been joined.
						if(bexport) {
							String sExportCh = "select * from EXPORTTABLE" + n;
							ResultSet rs3 = queryTable(con, sExportCh);
							exportExportTable(sExportCh, sexportfile,"Export Channel: " + (ch+1) + " Loop: " + (lp), rs3, "\t",monitor);
							rs3.close();
							bexport = false;
						}
						
						// Commits this channel and loop's table work and turns auto-commit back on
						// before the next pair.
						con.commit();
						con.setAutoCommit(true);
					}
					catch (SQLException e) {
						e.printStackTrace();
						endExport();
					}
				}
			}
		}
	}
}
