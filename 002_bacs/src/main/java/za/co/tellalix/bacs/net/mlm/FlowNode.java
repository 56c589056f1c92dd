package za.co.tellalix.bacs.net.mlm;

/**
 * Node with type code 12 under host type 10. Flow values are held in plain fields, not PDOs.
 */
public class FlowNode extends Node{
	private static final long serialVersionUID = -6984112148154999168L;

	private int gFlow;
	private int gNeckSize;
	private double gFlowTemp;
	private int gPressure;
	private int gDisplayPressure;
	private int gCommand;
	private int gFlowId;
	
	
	public FlowNode(int channelNo,int nodeId,int[] sdos ){
		super(channelNo,nodeId,sdos);
		this.gFlow = 0;
		this.gNeckSize = 0;
		this.gFlowTemp = 0.0;
		this.gPressure = 0;
		this.gDisplayPressure = 0;
		this.gFlowId = 0;
		this.gCommand = 0;
	}
	
	/**
	 * Fields keep Java defaults (0 and 0.0), the same values the first constructor sets.
	 */
	public FlowNode(){
	}
	
	public FlowNode(int channelNo,int nodeId){
		super( channelNo, nodeId, true );
	}
	
	@Override
	public int[] getSdosToQ() {
		return new int[] { 1, 2, 3, 4, 20};
	}

	/* (non-Javadoc)
	 * @see za.co.tellalix.bacs.net.mlm.Node#getTypeCode()
	 */
	@Override
	public int getTypeCode() {
		return 12;
	}

	/* (non-Javadoc)
	 * @see za.co.tellalix.bacs.net.mlm.Node#getHostTypeCode()
	 */
	@Override
	public int getHostTypeCode() {
		return 10;
	}

	/**
	 * @return the gFlow
	 */
	public int getFlow() {
		return gFlow;
	}

	/**
	 * @param gFlow the gFlow to set
	 */
	public void setFlow(int gFlow) {
		this.gFlow = gFlow;
	}

	/**
	 * @return the gNeckSize
	 */
	public int getNeckSize() {
		return gNeckSize;
	}

	/**
	 * @param gNeckSize the gNeckSize to set
	 */
	public void setNeckSize(int gNeckSize) {
		this.gNeckSize = gNeckSize;
	}

	/**
	 * @return the gFlowTemp
	 */
	public double getFlowTemp() {
		return gFlowTemp;
	}

	/**
	 * @param gFlowTemp the gFlowTemp to set
	 */
	public void setFlowTemp(double gFlowTemp) {
		this.gFlowTemp = gFlowTemp;
	}

	/**
	 * @return the gPressure
	 */
	public int getPressure() {
		return getPress5step(gPressure);
	}

	/**
	 * @return the gPressure
	 */
	public int getRawPressure() {
		return gPressure;
	}
	
	/**
	 * @param gPressure the gPressure to set
	 */
	public void setPressure(int gPressure) {
		this.gPressure = gPressure;
	}

	// Moves the displayed pressure towards the raw pressure in steps of 5
	private int getPress5step(int gPressure2) {
		// Reads the field, not the argument. With raw 17 and display 0, calls return 5, 10, 15,
		// then stay at 15, since the remaining gap is under 5.
		if (gPressure >= gDisplayPressure + 5) {
			gDisplayPressure += 5;
			return gDisplayPressure;
		}else if ( gPressure <= gDisplayPressure - 5) {
			gDisplayPressure -= 5;
			return gDisplayPressure;
		}else{
			return gDisplayPressure;
		}
	}

	/**
	 * @return the gFlowId
	 */
	public int getFlowId() {
		return gFlowId;
	}

	/**
	 * @param gFlowId the gFlowId to set
	 */
	public void setFlowId(int gFlowId) {
		this.gFlowId = gFlowId;
	}

	/**
	 * @return the gCommand
	 */
	public int getCommand() {
		return gCommand;
	}

	/**
	 * @param gCommand the gCommand to set
	 */
	public void setCommand(int gCommand) {
		this.gCommand = gCommand;
	}

	@Override
	public <T> T getFieldValueForNonMappedPdoData( String fieldName ) {
		return null;
	}

}
