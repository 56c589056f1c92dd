package za.co.tellalix.bacs.net.serializable;

/**
 * Flow node snapshot that adds flow fields to the common NodeSerialized fields.
 */
public class FlowNodeSerialized extends NodeSerialized {

    /**
     * Changing this value makes streams written with the current value fail to deserialize.
     */
    private static final long serialVersionUID = 20110406L;
    private int gFlow;
    private int gNeckSize;
    private double gFlowTemp;
    private int gPressure;
    private int gDisplayPressure;
    private int gCommand;
    private int gFlowId;


    public FlowNodeSerialized() {
        gFlow=0;
        gNeckSize=0;
        gFlowTemp=0.0;
        gPressure=0;
        gDisplayPressure=0;
        gCommand=0;
        gFlowId=0;
    }

    /**
     * Copies every field. A field added to this class must be copied here too, or copies reset it
     * to 0.
     */
    public FlowNodeSerialized(FlowNodeSerialized node) {
        super((NodeSerialized)node);
        gFlow=node.gFlow;
        gNeckSize=node.gNeckSize;
        gFlowTemp=node.gFlowTemp;
        gPressure=node.gPressure;
        gDisplayPressure=node.gDisplayPressure;
        gCommand=node.gCommand;
        gFlowId=node.gFlowId;
    }

    /**
     * Keeps only the common node fields from node and starts every flow field at zero, as the
     * no-arg constructor does.
     */
    public FlowNodeSerialized(NodeSerialized node) {
        super(node);
        gFlow=0;
        gNeckSize=0;
        gFlowTemp=0.0;
        gPressure=0;
        gDisplayPressure=0;
        gCommand=0;
        gFlowId=0;
    }

    /**
     * @return the gFlow
     */
    public int getgFlow() {
        return gFlow;
    }

    /**
     * @param gFlow the gFlow to set
     */
    public void setgFlow(int gFlow) {
        this.gFlow = gFlow;
    }

    /**
     * @return the gNeckSize
     */
    public int getgNeckSize() {
        return gNeckSize;
    }

    /**
     * @param gNeckSize the gNeckSize to set
     */
    public void setgNeckSize(int gNeckSize) {
        this.gNeckSize = gNeckSize;
    }

    /**
     * @return the gFlowTemp
     */
    public double getgFlowTemp() {
        return gFlowTemp;
    }

    /**
     * @param gFlowTemp the gFlowTemp to set
     */
    public void setgFlowTemp(double gFlowTemp) {
        this.gFlowTemp = gFlowTemp;
    }

    /**
     * @return the gPressure
     */
    public int getgPressure() {
        return gPressure;
    }

    /**
     * @param gPressure the gPressure to set
     */
    public void setgPressure(int gPressure) {
        this.gPressure = gPressure;
    }

    public int getgDisplayPressure() {
        return gDisplayPressure;
    }

    /**
     * Stored apart from gPressure; setting one never updates the other.
     */
    public void setgDisplayPressure(int gDisplayPressure) {
        this.gDisplayPressure = gDisplayPressure;
    }

    /**
     * @return the gCommand
     */
    public int getgCommand() {
        return gCommand;
    }

    /**
     * @param gCommand the gCommand to set
     */
    public void setgCommand(int gCommand) {
        this.gCommand = gCommand;
    }

    /**
     * @return the gFlowId
     */
    public int getgFlowId() {
        return gFlowId;
    }

    /**
     * @param gFlowId the gFlowId to set
     */
    public void setgFlowId(int gFlowId) {
        this.gFlowId = gFlowId;
    }
}
