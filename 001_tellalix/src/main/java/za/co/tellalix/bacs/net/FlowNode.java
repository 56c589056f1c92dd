/*
 * Models one flow sensor on the network as a node of type code 12. Measured values come in through
 * update(MicroMessage), which decodes both process data and SDO replies. They can also be copied
 * from another FlowNode or rebuilt from a FlowNodeSerialized snapshot. Pressure shown to callers
 * is smoothed by getPressure, which keeps a displayed value as state between calls.
 */
package za.co.tellalix.bacs.net;

import java.io.Serializable;
import java.util.List;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.serializable.FlowNodeSerialized;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.bacs.net.serializable.NodeSerialized;

/**
 * Flow class for network.
 *
 */
public class FlowNode extends Node {
	private static final long serialVersionUID = -6984112148154999168L;
	/** Flow value ( Measured value ) */
    private int gFlow;	
	/** Neck size */
	private int gNeckSize;
    /** Temperature ( Measured value )*/
    private double  gFlowTemp;
    /** Pressure sensor ( Measured value ) */  
    private int  gPressure;
    /**
     * Smoothed pressure handed out by getPressure; it moves toward gPressure by 5 per call and is
     * changed by nothing else here.
     */
    private int gDisplayPressure;
    private int gCommand;
    private int gFlowId;
	
    /**
     * Flow sensor node.
     * @param channel
     * @param address
     * @param data
     */
	public FlowNode( Channel channel, int address, int[] data) {
		// Type code 12 is the same code update(MicroMessage) checks before decoding a message.
		super(channel, 12, address, data);
		gFlow = 0;
		gNeckSize = 0;
		gFlowTemp = 0;
		gPressure = 0;
		gDisplayPressure = 0;
		gFlowId = 0;
		gCommand = 0;
	}

	public FlowNode(NodeSerialized ns) {
		super(ns);
		FlowNodeSerialized fns = (FlowNodeSerialized) ns;
		setFlow(fns.getgFlow());
		setNeckSize(fns.getgNeckSize());
		// The temperature from the snapshot is multiplied by ten before it is stored.
		// gDisplayPressure is not restored here, so it keeps its default of zero.
		setFlowTemp(fns.getgFlowTemp() * 10);
		setPressure(fns.getgPressure());
		setCommand(fns.getgCommand());
		setFlowId(fns.getgFlowId());
	}
	
    @Override
    protected SdoTree initSdoTreeRoot(){
        SdoTree root = super.initSdoTreeRoot();
            SdoGroup sg2 = new SdoGroup("Setup");
                SdoIndex si2 = new SdoIndex(21, "Necksize", 3, true, true);
                si2.add(new SdoField(SdoField.DataTyps.NeckSize, "Neck Size") {
                    @Override
                    public Object getValue() {
                        return gNeckSize;
                    }
                });
            // The Setup group and its neck size field are added only when properties exist and the
            // neck size option is on. getValue reads gNeckSize each time it is called, so the tree
            // shows the current value.
            if(Main.getProperties()!=null && Main.getProperties().isShowFlowNecksize()){
	            sg2.add(si2);
	            root.addSdoGroup(sg2);
            }
        return root;
    }
	
	@Override
	public List<NetworkCompareMessage> compareSerializable(Serializable s2) {
		List<NetworkCompareMessage> discrepency = super.compareSerializable(s2);
		FlowNodeSerialized ns = (FlowNodeSerialized) s2;
	    return discrepency;
	}
	
	@Override
    public NodeSerialized createSerializable(){
		// Starts from the base node's snapshot and adds the flow fields, including the smoothed
		// display pressure.
		FlowNodeSerialized obj = new FlowNodeSerialized( super.createSerializable());
		obj.setgFlow(gFlow);
		obj.setgNeckSize(gNeckSize);
		obj.setgFlowTemp(gFlowTemp);
		obj.setgPressure(gPressure);
		obj.setgDisplayPressure(gDisplayPressure);
		obj.setgFlowId(gFlowId);
		obj.setgCommand(gCommand);
	    return obj;
	}
	
    @Override
    public int[] getSdosToQ() {
        return new int[]{ 
                1,2,3,4,
                20
        };
    }
   
    public int getFlow() {
        return gFlow;
    }
    public void setFlow(int flow) {
        this.gFlow = flow;
    }

    public int getNeckSize() {
        return gNeckSize;
    }
    public void setNeckSize(int ns) {
        this.gNeckSize = ns;
    }

    public double getFlowTemp() {
        return gFlowTemp;
    }
    public void setFlowTemp(double flowtemp) {
        this.gFlowTemp = flowtemp;
    }
    
    public int getPressure() {
        // Each call can change the displayed value, so reading pressure twice can return two
        // different numbers.
        return getPress5step(gPressure);
    }
    
    public int getRawPressure() {
        return gPressure;
    }
    public void setPressure(int pressure) {
        this.gPressure = pressure;
    }

    /** Moves the displayed pressure towards the raw pressure in steps of 5. */
    private int getPress5step(int pressure) {
    	// The parameter is not read; gPressure is compared directly. Example: raw 23 with
    	// displayed 10 gives 15, then 20, then 20 again, because 23 is within 5 of 20.
    	if(gPressure >= gDisplayPressure+5){
    		gDisplayPressure += 5;
    		return gDisplayPressure;
    	}
    	if(gPressure <= gDisplayPressure-5){
    		gDisplayPressure -=5;
    		return gDisplayPressure;
    	}
		return gDisplayPressure;
	}

	public int getFlowId() {
        return gFlowId;
    }
    public void setFlowId(int flowid) {
        this.gFlowId = flowid;
    }
    
    public int getCommand() {
        return gCommand;
    }
    public void setCommand(int cmd) {
        this.gCommand = cmd;
    }
    
    @Override
	public boolean update( MicroMessage m) {
		// The base class handles the message first; the flow fields are filled only for type 12.
		super.update( m);
        if( m.typeCode == 12){
            switch( m.functionCode){
                case 7:
                    // For function 7, only SDO commands below 2 are handled. Index 20 updates the
                    // flow id and index 21 the neck size, each from data[2]; other indexes are
                    // ignored.
                    if( m.getSdoCmd() < 2 ){
                        switch( m.getSdoIndex()){
                            case 20:
                                gFlowId = m.data[2];
                                break;
                            case 21:
                                gNeckSize = m.data[2];
                                break;
                        }
                    }
                    break;
                case 4:
                    // Function 4 carries all measured values, which PdoTypes.FlowSensor decodes
                    // from the same data array.
                    gFlow = PdoTypes.FlowSensor.getFlow( m.data);
                	gNeckSize = PdoTypes.FlowSensor.getNeckSize(m.data);
                    gFlowTemp = PdoTypes.FlowSensor.getTemp( m.data);
                    gPressure = PdoTypes.FlowSensor.getPressure( m.data);
                    gFlowId = PdoTypes.FlowSensor.getFlowId( m.data);
                    gCommand = PdoTypes.FlowSensor.getCmd(m.data);
                    break;
            }
        }
        // Returns true for every message, whether or not it was decoded.
        return true;
	}
    
    @Override
    public void update(Node ncheck) {
        super.update( ncheck);
        // Throws ClassCastException if ncheck is not a FlowNode. gDisplayPressure is not copied,
        // so smoothing continues from this node's own displayed value.
        FlowNode fnode = (FlowNode) ncheck;
        gCommand = fnode.gCommand;
        gFlow = fnode.gFlow;
        gFlowId = fnode.gFlowId;
        gFlowTemp = fnode.gFlowTemp;
        gNeckSize = fnode.gNeckSize;
        gPressure = fnode.gPressure;
    }
}
