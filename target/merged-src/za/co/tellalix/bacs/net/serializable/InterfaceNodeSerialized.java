package za.co.tellalix.bacs.net.serializable;

/**
 * Interface node snapshot. It extends NodeSerialized directly, so it carries none of the
 * TempNodeSerialized fields, and its gOccupanceCount is its own field.
 */
public class InterfaceNodeSerialized extends NodeSerialized {
    /**
     * Changing this value makes streams written with the current value fail to deserialize.
     */
    private static final long serialVersionUID = 7628125316909408816L;

    /**
     * Each of these two fields has two accessor pairs, getGMotorMin and getgMotorMin and so on,
     * which read and write the same field.
     */
    private int gMotorMin, gMotorMax;

    private int gMotorGoto;
    private int gMotorPos;
    private int gHeatMode;
    private int gHeatMax;
    private int gOverCurrent;
    private int gMotorMode;
    private int gStatus;
    private int gHeatOut;
    private int gCommand;
    /**
     * Booleans start false here; every other field starts at 0.
     */
    private boolean gMaster;
    private boolean gSetpoint;
    private int gDiffuserType;
    private int gMotorTravelLimit;
    private int gGain;
    private int gResetRate;
    private int gNeckSize;
    private int gDeadBand;
    private int gHeatCutOff;
    private int gOccupanceCount;
    /**
     * Held as an int, not a boolean; no range is placed on it here.
     */
    private int gOccupancyPresent;


    /**
     * Sets all fields to 0 or false; the common fields come from NodeSerialized's defaults.
     */
    public InterfaceNodeSerialized() {
        gMotorGoto = 0;
        gMotorPos = 0;
        gMotorMin = 0;
        gMotorMax = 0;
        gHeatMode = 0;
        gHeatMax = 0;
        gOverCurrent = 0;
        gMotorMode = 0;
        gStatus = 0;
        gHeatOut = 0;
        gCommand = 0;
        gMaster = false;
        gSetpoint = false;
        gDiffuserType = 0;
        gMotorTravelLimit = 0;
        gGain = 0;
        gResetRate = 0;
        gNeckSize = 0;
        gDeadBand = 0;
        gHeatCutOff = 0;
        gOccupanceCount = 0;
        gOccupancyPresent = 0;
    }

    /**
     * Copies every field one by one. A field added to this class must be added here too, or a copy
     * resets it to its default.
     */
    public InterfaceNodeSerialized(InterfaceNodeSerialized node) {
        super((NodeSerialized)node);

        gMotorGoto = node.gMotorGoto;
        gMotorPos = node.gMotorPos;
        gMotorMin = node.gMotorMin;
        gMotorMax = node.gMotorMax;
        gHeatMode = node.gHeatMode;
        gHeatMax = node.gHeatMax;
        gOverCurrent = node.gOverCurrent;
        gMotorMode = node.gMotorMode;
        gStatus = node.gStatus;
        gHeatOut = node.gHeatOut;
        gCommand = node.gCommand;
        gMaster = node.gMaster;
        gSetpoint = node.gSetpoint;
        gDiffuserType = node.gDiffuserType;
        gMotorTravelLimit = node.gMotorTravelLimit;
        gGain = node.gGain;
        gResetRate = node.gResetRate;
        gNeckSize = node.gNeckSize;
        gDeadBand = node.gDeadBand;
        gHeatCutOff = node.gHeatCutOff;
        gOccupanceCount = node.gOccupanceCount;
        gOccupancyPresent = node.gOccupancyPresent;
    }

    /**
     * Only the motor limits are assigned explicitly. All other fields keep Java defaults, 0 and
     * false, the same values the no-arg constructor sets. The common fields come from node.
     */
    public InterfaceNodeSerialized(NodeSerialized node) {
        super(node);

        gMotorMin = 0;
        gMotorMax = 0;
    }

    /**
     * Same field as getgMotorMin, so both names return identical values.
     */
    public int getGMotorMin() {
        return gMotorMin;
    }

    /**
     * Same field as setgMotorMin; a write through either name is seen by both getters.
     */
    public void setGMotorMin(int motorMin) {
        gMotorMin = motorMin;
    }

    /**
     * Same field as getgMotorMax.
     */
    public int getGMotorMax() {
        return gMotorMax;
    }

    /**
     * Same field as setgMotorMax; a write through either name is seen by both getters.
     */
    public void setGMotorMax(int motorMax) {
        gMotorMax = motorMax;
    }

    /**
     * @return the gMotorGoto
     */
    public int getgMotorGoto() {
        return gMotorGoto;
    }

    /**
     * @param gMotorGoto the gMotorGoto to set
     */
    public void setgMotorGoto(int gMotorGoto) {
        this.gMotorGoto = gMotorGoto;
    }

    /**
     * @return the gMotorPos
     */
    public int getgMotorPos() {
        return gMotorPos;
    }

    /**
     * @param gMotorPos the gMotorPos to set
     */
    public void setgMotorPos(int gMotorPos) {
        this.gMotorPos = gMotorPos;
    }

    /**
     * @return the gMotorMax
     */
    public int getgMotorMax() {
        return gMotorMax;
    }

    /**
     * @param gMotorMax the gMotorMax to set
     */
    public void setgMotorMax(int gMotorMax) {
        this.gMotorMax = gMotorMax;
    }

    /**
     * @return the gMotorMin
     */
    public int getgMotorMin() {
        // Shares gMotorMin with getGMotorMin; both accessor pairs must stay on the same field.
        return gMotorMin;
    }

    /**
     * @param gMotorMin the gMotorMin to set
     */
    public void setgMotorMin(int gMotorMin) {
        this.gMotorMin = gMotorMin;
    }

    /**
     * @return the gHeatMode
     */
    public int getgHeatMode() {
        return gHeatMode;
    }

    /**
     * @param gHeatMode the gHeatMode to set
     */
    public void setgHeatMode(int gHeatMode) {
        this.gHeatMode = gHeatMode;
    }

    /**
     * @return the gHeatMax
     */
    public int getgHeatMax() {
        return gHeatMax;
    }

    /**
     * @param gHeatMax the gHeatMax to set
     */
    public void setgHeatMax(int gHeatMax) {
        this.gHeatMax = gHeatMax;
    }

    /**
     * @return the gOverCurrent
     */
    public int getgOverCurrent() {
        return gOverCurrent;
    }

    /**
     * @param gOverCurrent the gOverCurrent to set
     */
    public void setgOverCurrent(int gOverCurrent) {
        this.gOverCurrent = gOverCurrent;
    }

    /**
     * @return the gMotorMode
     */
    public int getgMotorMode() {
        return gMotorMode;
    }

    /**
     * @param gMotorMode the gMotorMode to set
     */
    public void setgMotorMode(int gMotorMode) {
        this.gMotorMode = gMotorMode;
    }

    /**
     * @return the gStatus
     */
    public int getgStatus() {
        return gStatus;
    }

    /**
     * @param gStatus the gStatus to set
     */
    public void setgStatus(int gStatus) {
        this.gStatus = gStatus;
    }

    /**
     * @return the gHeatOut
     */
    public int getgHeatOut() {
        return gHeatOut;
    }

    /**
     * @param gHeatOut the gHeatOut to set
     */
    public void setgHeatOut(int gHeatOut) {
        this.gHeatOut = gHeatOut;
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
     * @return the gMaster
     */
    public boolean isgMaster() {
        return gMaster;
    }

    /**
     * @param gMaster the gMaster to set
     */
    public void setgMaster(boolean gMaster) {
        this.gMaster = gMaster;
    }

    /**
     * @return the gSetpoint
     */
    public boolean isgSetpoint() {
        return gSetpoint;
    }

    /**
     * @param gSetpoint the gSetpoint to set
     */
    public void setgSetpoint(boolean gSetpoint) {
        this.gSetpoint = gSetpoint;
    }

    /**
     * @return the gDiffuserType
     */
    public int getgDiffuserType() {
        return gDiffuserType;
    }

    /**
     * @param gDiffuserType the gDiffuserType to set
     */
    public void setgDiffuserType(int gDiffuserType) {
        this.gDiffuserType = gDiffuserType;
    }

    /**
     * @return the gMotorTravelLimit
     */
    public int getgMotorTravelLimit() {
        return gMotorTravelLimit;
    }

    /**
     * @param gMotorTravelLimit the gMotorTravelLimit to set
     */
    public void setgMotorTravelLimit(int gMotorTravelLimit) {
        this.gMotorTravelLimit = gMotorTravelLimit;
    }

    /**
     * @return the gGain
     */
    public int getgGain() {
        return gGain;
    }

    /**
     * @param gGain the gGain to set
     */
    public void setgGain(int gGain) {
        this.gGain = gGain;
    }

    /**
     * @return the gResetRate
     */
    public int getgResetRate() {
        return gResetRate;
    }

    /**
     * @param gResetRate the gResetRate to set
     */
    public void setgResetRate(int gResetRate) {
        this.gResetRate = gResetRate;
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
     * @return the gDeadBand
     */
    public int getgDeadBand() {
        return gDeadBand;
    }

    /**
     * @param gDeadBand the gDeadBand to set
     */
    public void setgDeadBand(int gDeadBand) {
        this.gDeadBand = gDeadBand;
    }

    /**
     * @return the gHeatCutOff
     */
    public int getgHeatCutOff() {
        return gHeatCutOff;
    }

    /**
     * @param gHeatCutOff the gHeatCutOff to set
     */
    public void setgHeatCutOff(int gHeatCutOff) {
        this.gHeatCutOff = gHeatCutOff;
    }

    /**
     * This accessor keeps the g prefix, unlike TempNodeSerialized.getOccupanceCount.
     */
    public int getgOccupanceCount() {
        return gOccupanceCount;
    }

    public void setgOccupanceCount(int gOccupanceCount) {
        this.gOccupanceCount = gOccupanceCount;
    }

    public int getgOccupancyPresent() {
        return gOccupancyPresent;
    }

    public void setgOccupancyPresent(int gOccupancyPresent) {
        this.gOccupancyPresent = gOccupancyPresent;
    }
}
