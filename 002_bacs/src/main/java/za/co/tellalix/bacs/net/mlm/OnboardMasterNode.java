/*
 * Describes an on-board master node, built on TempNode. It fixes its type code to ONBOARDMASTER,
 * names DIFFUSER as its host type and lists the numbers that getSdosToQ returns. It also stores
 * flow settings, an external loop number and a temperature compensation offset, all set from
 * outside. The offset is kept in Celsius and converted only when it is read with Fahrenheit
 * enabled.
 */
package za.co.tellalix.bacs.net.mlm;

import java.util.List;

import za.co.tellalix.bacs.net.data.MicroMessage;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;

public class OnboardMasterNode extends TempNode {
	private int gFlow;
	private int gFlowMin;
	private int gFlowMax;
	private int gFlowId;
	private int gFlowAddrType;
	private double gTempCompOffset;
	private int extloopNo;
	
	/**
	 * Only code inside this class can use this no-argument constructor.
	 */
	private OnboardMasterNode() {
		super();
	}
	
	public OnboardMasterNode(int channel, int serialNo, int[] ids) {
		super(channel, serialNo, ids);
	}

	public OnboardMasterNode(int channel, int serialNo) {
		this(channel, serialNo, new int[] {});
	}

	/**
	 * Returns a new array of 13 fixed numbers on each call, so a caller can change it without
	 * affecting later calls.
	 */
	@Override
	public int[] getSdosToQ() {
		return new int[] { 	1, 2, 3, 4, 
							11, 22, 24, 25, 
							40, 41, 42, 43, 47 };
	}

	public int getFlow() {
		return gFlow;
	}

	public void setFlow(int flow) {
		this.gFlow = flow;
	}

	public int getFlowMin() {
		return gFlowMin;
	}

	public void setFlowMin(int flowMin) {
		this.gFlowMin = flowMin;
	}
	public int getFlowMax() {
		return gFlowMax;
	}

	public void setFlowMax(int flowMax) {
		this.gFlowMax = flowMax;
	}

	public int getFlowId() {
		return gFlowId;
	}

	public void setFlowId(int flowId) {
		this.gFlowId = flowId;
	}

	public int getFlowAddrType() {
		return gFlowAddrType;
	}

	/**
	 * The value is stored as given and converted on each read, so setTempCompOffset must receive
	 * Celsius whatever the display scale.
	 */
	public double getTempCompOffset() {
		if (isFahrenheitEnabled()) {
			return MicroMessage.scaleCtoScaleF(gTempCompOffset);
		}
		return gTempCompOffset;
	}

	public void setTempCompOffset(double tempCompOffset) {
		this.gTempCompOffset = tempCompOffset;
	}
	public int getExtloopNo() {
		return extloopNo;
	}

	public void setExtloopNo(int extloopNo) {
		this.extloopNo = extloopNo;
	}

	/**
	 * Adds one check to the TempNode checks: an error when the change-over sensor reads 0. The
	 * check runs only while ventilation air flow is enabled and CO is enabled on this node.
	 */
	@Override
	public List<NetworkCompareMessage> generateCompareListForVerify(Node loadedNode) {
		List<NetworkCompareMessage> messages = super.generateCompareListForVerify(loadedNode);
		if (DiffuserNode.ixsVentilationAirFlowEnabled() == true) {
			if (isCoEnabled() && this.getTempCO() == 0) {
				messages.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Error, "Change Over (CO) sensor not plugged in"));
			}
		}
		return messages;
	}

	@Override
	public int getTypeCode() {
		return NodeType.ONBOARDMASTER;
	}

	@Override
	public int getHostTypeCode() {
		return NodeType.DIFFUSER;
	}

}
