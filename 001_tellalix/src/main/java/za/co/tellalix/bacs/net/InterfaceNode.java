/*
 * Holds the latest state of one network node with a motor and a heater, and exposes it for
 * display, comparison and saving. Incoming messages enter through update(MicroMessage), which
 * sends process data to updateFromData and applies SDO replies to fields by index. update(Node)
 * instead copies every field of this class from another instance. initSdoTreeRoot builds a tree
 * whose entries read these same fields through anonymous getValue overrides, so the tree shows
 * current values without being rebuilt. createSerializable and the serialized constructor carry
 * the fields to and from InterfaceNodeSerialized, and compareSerializable reports where a saved
 * copy differs from this node.
 */
package za.co.tellalix.bacs.net;

import java.io.Serializable;
import java.util.List;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.serializable.InterfaceNodeSerialized;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.bacs.net.serializable.NodeSerialized;

public class InterfaceNode extends Node {

	private static final long serialVersionUID = -8309294064123678058L;

	private int gMotorGoto;
	private int gMotorPos;
	private int gMotorMax;
	private int gMotorMin;
	private int gHeatMode;
	private int gHeatMax;
	private int gOverCurrent;
	private int gMotorMode;
	private int gStatus;
	private int gHeatOut;
	/**
	 * Its low four bits are rewritten from the status word on every process-data update, while an
	 * SDO index 12 reply replaces the whole value.
	 */
	private int gCommand;
	private boolean gMaster;
	private boolean gSetpoint;
	private int gDiffuserType;
	private int gMotorTravelLimit;
	private int gGain;
	private int gResetRate;
	private int gNeckSize;
	private int gDeadBand;
	private int gHeatCutOff;
	/**
	 * Set only by function code 4 messages, by the serialized constructor and by update(Node).
	 */
	private int gOccupanceCount;
	private int gOccupancyPresent;

	/**
	 * Passes the fixed value 10 to Node along with the channel, id and data. The fields of this
	 * class are not parsed from data here and keep their defaults until messages arrive.
	 */
	public InterfaceNode(Channel channel, int id, int[] data) {
		super(channel, 10, id, data);
		gDiffuserType = 0;
	}

	/**
	 * The argument must be an InterfaceNodeSerialized or the cast throws ClassCastException. The
	 * base state is restored by super before the fields of this class are set through their
	 * setters.
	 */
	public InterfaceNode(NodeSerialized ns) {
		super(ns);
		InterfaceNodeSerialized ins = (InterfaceNodeSerialized)ns;
		setMotorGoto(ins.getgMotorGoto());
		setMotorPos(ins.getgMotorPos());
		setMotorMin(ins.getgMotorMin());
		setMotorMax(ins.getgMotorMax());
		setHeatMode(ins.getgHeatMode());
		setHeatMax(ins.getgHeatMax());
		setOverCurrent(ins.getgOverCurrent());
		setMotorMode(ins.getgMotorMode());
		setStatus(ins.getgStatus());
		setHeatOut(ins.getgHeatOut());
		setCommand(ins.getgCommand());
		setMaster(ins.isgMaster());
		setSetpoint(ins.isgSetpoint());
		setDiffuserType(ins.getgDiffuserType());
		setMotorTravelLimit(ins.getgMotorTravelLimit());
		setGain(ins.getgGain());
		setResetRate(ins.getgResetRate());
		setNeckSize(ins.getgNeckSize());
		setDeadBand(ins.getgDeadBand());
		setHeatCutOff(ins.getgHeatCutOff());
		setOccupancyCount(ins.getgOccupanceCount());
		setOccupancyPresent(ins.getgOccupancyPresent());
	}

	@Override
	public int []getSdosToQ() {

		return new int[] {1,2,3,4,8,9,22,23,24,25};	
	}
	
	public int getMotorGoto() {
		return gMotorGoto;
	}

	public void setMotorGoto(int pMotorGoto) {
		gMotorGoto = pMotorGoto;
	}

	public int getMotorPos() {
		return gMotorPos;
	}

	public void setMotorPos(int pMotorPos) {
		gMotorPos = pMotorPos;
	}

	public int getMotorMin() {
		return gMotorMin;
	}

	public void setMotorMin(int pMotorMin) {
		gMotorMin = pMotorMin;
	}

	public int getMotorMax() {
		return gMotorMax;
	}

	public void setMotorMax(int pMotorMax) {
		gMotorMax = pMotorMax;
	}

	public int getHeatMode() {
		return gHeatMode;
	}

	public void setHeatMode(int pHeatMode) {
		gHeatMode = pHeatMode;
	}

	/**
	 * cd is the motor position divided by 100, so position 50 gives 0.5. When the version string
	 * contains "01.", flow is sqrt(pressure) times L·cd²+M·cd+N, scaled by (1 − fa), where fa is a
	 * quartic in cd built from A to E. Otherwise the quadratic uses the Eikestad coefficients and
	 * no scaling applies. A neck size outside 1 to 4 makes every coefficient 0, so the result is
	 * 0. A negative pressure gives NaN, which the int cast turns into 0. A null version string
	 * throws NullPointerException.
	 */
	public int getFlow(int pressure, String sFlowVersion) {
		double cd = (double)gMotorPos / 100;
		if (sFlowVersion.contains("01.")) {
			double flowVersion1 = (Math.sqrt(pressure)) * (getL() * Math.pow(cd, 2) + getM() * cd + getN());
			double fa = (getA() * Math.pow(cd, 4) + getB() * Math.pow(cd, 3) + getC() * Math.pow(cd, 2) + getD() * cd + getE());
			// The cast truncates toward zero, so 12.9 becomes 12.
			return (int)(flowVersion1 * (1 - fa));
		} else {
			double flowVersion2 = (Math.sqrt(pressure)) * (getLEikestad() * Math.pow(cd, 2) + getMEikestad() * cd + getNEikestad());
			return (int)flowVersion2;
		}
	}

	public int getHeatMax() {
		return gHeatMax;
	}

	public void setHeatMax(int pHeatMax) {
		gHeatMax = pHeatMax;
	}

	public int getOverCurrent() {
		return gOverCurrent;
	}

	public void setOverCurrent(int pOverCurrent) {
		gOverCurrent = pOverCurrent;
	}

	public int getMotorMode() {
		return gMotorMode;
	}

	public void setMotorMode(int pMotorMode) {
		gMotorMode = pMotorMode;
	}

	public int getStatus() {
		return gStatus;
	}

	public void setStatus(int pStatus) {
		gStatus = pStatus;
	}

	/**
	 * Returns the int boxed as an Integer.
	 */
	public Object getCommand() {
		return gCommand;
	}

	public void setCommand(int pCommand) {
		gCommand = pCommand;
	}

	public int getHeatOut() {
		return gHeatOut;
	}

	public void setHeatOut(int pHeatOut) {
		gHeatOut = pHeatOut;
	}

	/**
	 * Motor mode is decoded from the status value rather than from the raw data, so gStatus must
	 * be assigned before it.
	 */
	private void updateFromData(int pData[]) {
		gStatus = PdoTypes.Interface.getStatus(pData);
		gHeatOut = PdoTypes.Interface.getHeatOut(pData);
		gHeatMax = PdoTypes.Interface.getHeatMax(pData);
		gMotorGoto = PdoTypes.Interface.getMotorGoto(pData);
		gMotorMax = PdoTypes.Interface.getMotorMax(pData);
		gMotorMin = PdoTypes.Interface.getMotorMin(pData);
		gMotorMode = PdoTypes.Interface.getMotorMode(gStatus);
		gMotorPos = PdoTypes.Interface.getMotorPos(pData);
		// Clears the low four bits, then ORs in the status shifted right by 12. For example,
		// command 0x25 with status 0x3000 becomes 0x20 | 0x3 = 0x23.
		gCommand = gCommand & ~0xf;
		gCommand = gCommand | (gStatus >> 12);
	}

	/**
	 * The base class handles the message first. Function code 3 carries process data, 4 the
	 * occupancy count and 7 an SDO reply, and any other code changes nothing here. The result is
	 * always true.
	 */
	@Override
	public boolean update(MicroMessage pMsg) {
		super.update(pMsg);

		switch (pMsg.functionCode) {
		case 3:
			updateFromData(pMsg.data);
			break;
		case 4:
			gOccupanceCount = PdoTypes.Occupy.getCount(pMsg.data);
			break;
		case 7:
			// Only SDO commands below 2 are applied, and an index without a case is ignored. Index
			// 8 fills five diffuser setup fields from a single reply.
			if (pMsg.getSdoCmd() < 2)
			  switch (pMsg.getSdoIndex()) {
			  case 8:
	              gDiffuserType = SdoTypes.DiffuserType.getType(pMsg);
	              gMotorTravelLimit = SdoTypes.DiffuserType.getMotorTravelLimit(pMsg);
	              gGain = SdoTypes.DiffuserType.getGain(pMsg);
	              gResetRate = SdoTypes.DiffuserType.getResetSate(pMsg);
	              gNeckSize = SdoTypes.DiffuserType.getNeckSize(pMsg);
	              break;
			  case 12:
				  gCommand = SdoTypes.ProcessCmd.getCmd(pMsg);
				  break;
			  case 15:
				  gMotorMin = SdoTypes.MotorMin.getMin(pMsg);
				  break;
			  case 16:
				  gMotorMax = SdoTypes.MotorMax.getMax(pMsg);
				  break;
			  case 19:
				  gHeatMax = SdoTypes.HeatMax.getMax(pMsg);
				  break;
			  case 22:
				  gOverCurrent = SdoTypes.OverCurrent.getOC(pMsg);
				  break;
			  case 23:
				  gDeadBand = SdoTypes.DeadBand.getDeadBand(pMsg);
				  break;
			  case 24:
				  gHeatCutOff = SdoTypes.HeatCutOff.getHeatCutOff(pMsg);
				  break;
			  case 25:
				  gOccupancyPresent = SdoTypes.OccPresent.getOccPresent(pMsg);
				  break;
			  }
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Extends the base tree rather than replacing it. Index 8 goes into the base tree's first
	 * child, which must be an SdoGroup for the cast below it to succeed. Two further groups are
	 * then appended.
	 */
	@Override
	protected SdoTree initSdoTreeRoot() {
		SdoTree root = super.initSdoTreeRoot();
		
		SdoGroup group = null;
		
		SdoIndex index = null;
		
		// Without loaded properties, index 8 falls back to a literal true for its last flag
		// instead of the edit-type setting.
		if (Main.getProperties() != null) {
			index = new SdoIndex(8, Messages.getString("InterfaceNode.1"), 8, true, Main.getProperties().isEditTypeEnabled()); //$NON-NLS-1$
		} else {
			index = new SdoIndex(8, Messages.getString("InterfaceNode.2"), 8, true, true); //$NON-NLS-1$
		}
		index.add(new SdoField(SdoField.DataTyps.Byte, Messages.getString("InterfaceNode.3")) { //$NON-NLS-1$
			@Override
			public Object getValue() {
				return gDiffuserType;
			}
		});
		index.add(new SdoField(SdoField.DataTyps.Int, 2, Messages.getString("InterfaceNode.4")) { //$NON-NLS-1$
			@Override
			public Object getValue() {
				return gMotorTravelLimit;
			}
		});
		index.add(new SdoField(SdoField.DataTyps.Byte, Messages.getString("InterfaceNode.5")) { //$NON-NLS-1$
			@Override
			public Object getValue() {
				return gGain;
			}
		});
		index.add(new SdoField(SdoField.DataTyps.Byte, Messages.getString("InterfaceNode.6")) { //$NON-NLS-1$
			@Override
			public Object getValue() {
				return gResetRate;
			}
		});
		index.add(new SdoField(SdoField.DataTyps.Byte, Messages.getString("InterfaceNode.7")) { //$NON-NLS-1$
			@Override
			public Object getValue() {
				return gNeckSize;
			}
		});
		((SdoGroup)root.getChildAt(0)).add(index);

		group = new SdoGroup(Messages.getString("InterfaceNode.8")); //$NON-NLS-1$
				
		index = new SdoIndex(12, Messages.getString("InterfaceNode.9"), 3, true, true); //$NON-NLS-1$
		index.add(new SdoBitField(SdoField.DataTyps.Bit8, Messages.getString("InterfaceNode.10"), BitFields.ProcessCommand.names, BitFields.bitMask) { //$NON-NLS-1$
			@Override
			public Object getValue() {
				return gCommand;
			}
		});
		group.add(index);
		
		index = new SdoIndex(13, Messages.getString("InterfaceNode.11"), 6, true, false); //$NON-NLS-1$
		
		// mGoto, mMax and mMin are kept in variables because each is added both to index 13 and to
		// its own index 14, 16 or 15. Both entries therefore read the same live field.
		SdoField mGoto = new SdoField(SdoField.DataTyps.Byte, Messages.getString("InterfaceNode.12")) { //$NON-NLS-1$
			@Override
			public Object getValue() {
				return gMotorGoto;
			}
		};
		index.add(mGoto);
		
		SdoField mMax = new SdoField(SdoField.DataTyps.Byte, Messages.getString("InterfaceNode.13")) { //$NON-NLS-1$
			@Override
			public Object getValue() {
				return gMotorMax;
			}
		};
		index.add(mMax);

		SdoField mMin = new SdoField(SdoField.DataTyps.Byte, Messages.getString("InterfaceNode.14")) { //$NON-NLS-1$
			@Override
			public Object getValue() {
				return gMotorMin;
			}
		};
		index.add(mMin);

		index.add(new SdoField(SdoField.DataTyps.Byte, Messages.getString("InterfaceNode.15")) { //$NON-NLS-1$
			@Override
			public Object getValue() {
				return gMotorPos;
			}
		});

		group.add(index);
		
		index = new SdoIndex(14, Messages.getString("InterfaceNode.16"), 3, false, true); //$NON-NLS-1$
		index.add(mGoto);
		group.add(index);

		index = new SdoIndex(15, Messages.getString("InterfaceNode.17"), 3, false, true); //$NON-NLS-1$
		index.add(mMin);
		group.add(index);

		index = new SdoIndex(16, Messages.getString("InterfaceNode.18"), 3, false, true); //$NON-NLS-1$
		index.add(mMax);
		group.add(index);

		root.addSdoGroup(group);

		// This group name is a literal and is not looked up through Messages like the others.
		group = new SdoGroup("Setup"); //$NON-NLS-1$

		index = new SdoIndex(18, Messages.getString("InterfaceNode.24"), 3, false, true); //$NON-NLS-1$
		index.add(new SdoField(SdoField.DataTyps.Byte, Messages.getString("InterfaceNode.25")) { //$NON-NLS-1$
			@Override
			public Object getValue() {
				return gHeatOut;
			}
		});
		group.add(index);

		index = new SdoIndex(19, Messages.getString("InterfaceNode.26"), 3, false, true); //$NON-NLS-1$
		index.add(new SdoField(SdoField.DataTyps.Byte, Messages.getString("InterfaceNode.27")) { //$NON-NLS-1$
			@Override
			public Object getValue() {
				return gHeatMax;
			}
		});
		group.add(index);

		index = new SdoIndex(22, Messages.getString("InterfaceNode.28"), 3, false, true); //$NON-NLS-1$
		index.add(new SdoField(SdoField.DataTyps.Byte, Messages.getString("InterfaceNode.29")) { //$NON-NLS-1$
			@Override
			public Object getValue() {
				return gOverCurrent;
			}
		});
		group.add(index);

		// The heat cut-off index takes its last flag from the properties and is false when no
		// properties are loaded.
		if (Main.getProperties() != null) {
			index = new SdoIndex(24, Messages.getString("InterfaceNode.30"), 3, false, Main.getProperties().isHeatCufOffEnabled()); //$NON-NLS-1$
		} else {
			index = new SdoIndex(24, Messages.getString("InterfaceNode.31"), 3, false, false); //$NON-NLS-1$
		}
		index.add(new SdoField(SdoField.DataTyps.Byte, Messages.getString("InterfaceNode.32")) { //$NON-NLS-1$
			@Override
			public Object getValue() {
				return gHeatCutOff;
			}
		});
		group.add(index);

		// The index name and field label are literals, not Messages lookups.
		index = new SdoIndex(25, "Occupancy Present", 3, true, true); //$NON-NLS-1$
		index.add(new SdoBitField(SdoField.DataTyps.Bit8, "Occupancy Present", BitFields.OccPresent.names, BitFields.bitMask) { //$NON-NLS-1$
			@Override
			public Object getValue() {
				return gOccupancyPresent;
			} 
		});
		group.add(index);

		root.addSdoGroup(group);
		
		return root;
	}

	/**
	 * obj must be an InterfaceNodeSerialized. A differing motor minimum or maximum is reported as
	 * an error with the saved value first and the live value second. Status-based warnings come
	 * from the live status, not the saved one.
	 */
	@Override
	public List<NetworkCompareMessage> compareSerializable(Serializable obj) {
		List<NetworkCompareMessage> msgs = super.compareSerializable(obj);
		InterfaceNodeSerialized node = (InterfaceNodeSerialized)obj;
		
		if (node.getGMotorMin() != gMotorMin) {
			msgs.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Error, "MotorMin Different", Integer.toString(node.getGMotorMin()), Integer.toString(gMotorMin)));
		}

		if (node.getGMotorMax() != gMotorMax) {
			msgs.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Error, "MotorMax Different", Integer.toString(node.getGMotorMax()), Integer.toString(gMotorMax)));
		}

		int status = getStatus();
		// Over-current and motor-fault warnings are added only when this property is set. The
		// manual-mode warning below is added whenever either the motor or the heater is in manual,
		// regardless of the property.
		boolean bshowmfoc = Main.getProperties().isShowMfOc();
		if (PdoTypes.Interface.isMotorOverCurrent(status) && bshowmfoc) {
			msgs.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Warning, "OverCurrent"));
		}
		if (PdoTypes.Interface.isMotorFault(status) && bshowmfoc) {
			msgs.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Warning, "MotorFault"));
		}
		if (PdoTypes.Interface.isMotorMan(status) || PdoTypes.Interface.isHeaterMan(status)) {
			msgs.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Warning, "Diffuser in Manual mode"));
		}

		return msgs;
	}

	/**
	 * Wraps the base serialized form and copies every field of this class into it, so the
	 * serialized constructor can rebuild an equal node.
	 */
	@Override
	public NodeSerialized createSerializable() {
		
		InterfaceNodeSerialized obj = new InterfaceNodeSerialized(super.createSerializable());
		
		obj.setgMotorGoto(gMotorGoto);
		obj.setgMotorPos(gMotorPos);
		obj.setGMotorMin(gMotorMin);
		obj.setGMotorMax(gMotorMax);
		obj.setgHeatMode(gHeatMode);
		obj.setgHeatMax(gHeatMax);
		obj.setgOverCurrent(gOverCurrent);
		obj.setgMotorMode(gMotorMode);
		obj.setgStatus(gStatus);
		obj.setgHeatOut(gHeatOut);
		obj.setgCommand(gCommand);

		obj.setgMaster(gMaster);
		obj.setgSetpoint(gSetpoint);
		obj.setgDiffuserType(gDiffuserType);
		obj.setgMotorTravelLimit(gMotorTravelLimit);
		obj.setgGain(gGain);
		obj.setgResetRate(gResetRate);
		obj.setgNeckSize(gNeckSize);
		obj.setgDeadBand(gDeadBand);
		obj.setgHeatCutOff(gHeatCutOff);
		obj.setgOccupanceCount(gOccupanceCount);
		obj.setgOccupancyPresent(gOccupancyPresent);
		
		return obj;
	}

	public void setMaster(boolean b) {
		gMaster = b;
	}
	public boolean isMaster() {
		return gMaster;
	}
	public void setSetpoint(boolean b) {
		gSetpoint = b;
	}
	public boolean isSetpoint() {
		return gSetpoint;
	}
	public int getDiffuserType() {
		return gDiffuserType;
	}
	public void setDiffuserType(int type) {
		gDiffuserType = type;
	}
	public int getMotorTravelLimit() {
		return gMotorTravelLimit;
	}
	public void setMotorTravelLimit(int mtl) {
		gMotorTravelLimit = mtl;
	}
	public int getGain() {
		return gGain;
	}
	public void setGain(int gain) {
		gGain = gain;
	}
	public int getResetRate() {
		return gResetRate;
	}
	public void setResetRate(int resetrate) {
		gResetRate = resetrate;
	}
	public int getNeckSize() {
		return gNeckSize;
	}
	public void setNeckSize(int ns) {
		gNeckSize = ns;
	}
	public int getDeadBand() {
		return gDeadBand;
	}
	public void setDeadBand(int deadband) {
		gDeadBand = deadband;
	}
	public int getHeatCutOff() {
		return gHeatCutOff;
	}

	public void setHeatCutOff(int pHeatCutOff) {
		gHeatCutOff = pHeatCutOff;
	}
	public int getOccupancyCount() {
		return gOccupanceCount;
	}
	public void setOccupancyCount(int oc) {
		gOccupanceCount = oc;
	}
	public int getOccupancyPresent() {
		return gOccupancyPresent;
	}
	public void setOccupancyPresent(int op) {
		gOccupancyPresent = op;
	}
	/**
	 * Coefficients A to E feed the correction term fa in getFlow's "01." branch. Each is chosen by
	 * gNeckSize 1 to 4 and is 0 for any other size.
	 */
	private double getA () {
		double retA = 0;
		switch (gNeckSize) {
		case 1:
			retA = 4.523;
			break;
		case 2:
			retA = 3.566;
			break;
		case 3:
			retA = 2.305;
			break;
		case 4:
			retA = -4.645;
			break;
		}
		return retA;
	}
	private double getB() {
		double retB = 0;
		switch (gNeckSize) {
		case 1:
			retB = -11.582;
			break;
		case 2:
			retB = -9.129;
			break;
		case 3:
			retB = -6.093;
			break;
		case 4:
			retB = 12.172;
			break;
		}
		return retB;
	}
	private double getC() {
		double retC = 0;
		switch (gNeckSize) {
		case 1:
			retC = 10.246;
			break;
		case 2:
			retC = 8.072;
			break;
		case 3:
			retC = 5.680;
			break;
		case 4:
			retC = -11.191;
			break;
		}
		return retC;
	}
	private double getD() {
		double retD = 0;
		switch (gNeckSize) {
		case 1:
			retD = -3.604;
			break;
		case 2:
			retD = -2.737;
			break;
		case 3:
			retD = -1.867;
			break;
		case 4:
			retD = 4.174;
			break;
		}
		return retD;
	}
	private double getE() {
		double retE = 0;
		switch (gNeckSize) {
		case 1:
			retE = 0.461;
			break;
		case 2:
			retE = 0.295;
			break;
		case 3:
			retE = 0.315;
			break;
		case 4:
			retE = -0.361;
			break;
		}
		return retE;
	}
	/**
	 * L, M and N form the quadratic in cd used by getFlow's "01." branch, chosen by neck size and
	 * 0 outside 1 to 4.
	 */
	private double getL() {
		double retL = 0;
		switch (gNeckSize) {
		case 1:
			retL = -11.7582970238041;
			break;
		case 2:
			retL = -24.8080682440209;
			break;
		case 3:
			retL = -20.1073425021806;
			break;
		case 4:
			retL = -20.8994930560528;
			break;
		}
		return retL;
	}
	
	/**
	 * The Eikestad variants of L, M and N match getL, getM and getN for neck sizes 1, 2 and 4, and
	 * differ only for size 3.
	 */
	private double getLEikestad() {
		double retL = 0;
		switch (gNeckSize) {
		case 1:
			retL = -11.7582970238041;
			break;
		case 2:
			retL = -24.8080682440209;
			break;
		case 3:
			retL = -2.876;
			break;
		case 4:
			retL = -20.8994930560528;
			break;
		}
		return retL;
	}
	
	private double getMEikestad() {
		double retM = 0;
		switch (gNeckSize) {
		case 1:
			retM = 21.6220735014013;
			break;
		case 2:
			retM = 46.3827075805197;
			break;
		case 3:
			retM = 31.623;
			break;
		case 4:
			retM = 70.1820092509469;
			break;
		}
		return retM;
	}
	
	private double getM() {
		double retM = 0;
		switch (gNeckSize) {
		case 1:
			retM = 21.6220735014013;
			break;
		case 2:
			retM = 46.3827075805197;
			break;
		case 3:
			retM = 56.3090971557882;
			break;
		case 4:
			retM = 70.1820092509469;
			break;
		}
		return retM;
	}
	private double getN() {
		double retN = 0;
		switch (gNeckSize) {
		case 1:
			retN = 5.36021874786841;
			break;
		case 2:
			retN = 4.94263998284318;
			break;
		case 3:
			retN = 4.81883681244758;
			break;
		case 4:
			retN = 5.4220412761247;
			break;
		}
		return retN;
	}
	
	private double getNEikestad() {
		double retN = 0;
		switch (gNeckSize) {
		case 1:
			retN = 5.36021874786841;
			break;
		case 2:
			retN = 4.94263998284318;
			break;
		case 3:
			retN = 5.866;
			break;
		case 4:
			retN = 5.4220412761247;
			break;
		}
		return retN;
	}
	
	/**
	 * ncheck must be an InterfaceNode, or the cast throws ClassCastException. After the base
	 * update, every field of this class is copied, including the occupancy and setup values that
	 * arrive by different message types.
	 */
	@Override
	public void update(Node ncheck)
	{
		super.update(ncheck);
		InterfaceNode inode = (InterfaceNode)ncheck;
		gCommand = inode.gCommand;
		gDeadBand = inode.gDeadBand;
		gDiffuserType = inode.gDiffuserType;
		gGain = inode.gGain; 
		gHeatMax = inode.gHeatMax;
		gHeatMode = inode.gHeatMode;
		gHeatOut = inode.gHeatOut;
		gMaster = inode.gMaster;
		gMotorGoto = inode.gMotorGoto;
		gMotorMax = inode.gMotorMax;
		gMotorMin = inode.gMotorMin;
		gMotorMode = inode.gMotorMode;
		gMotorPos = inode.gMotorPos;
		gMotorTravelLimit = inode.gMotorTravelLimit;
		gNeckSize = inode.gNeckSize;
		gOverCurrent = inode.gOverCurrent;
		gResetRate = inode.gResetRate;
		gSetpoint = inode.gSetpoint; 
		gStatus = inode.gStatus;
		gHeatCutOff = inode.gHeatCutOff;
		gOccupancyPresent = inode.gOccupancyPresent;
		gOccupanceCount = inode.gOccupanceCount;
	}
	
	
}
