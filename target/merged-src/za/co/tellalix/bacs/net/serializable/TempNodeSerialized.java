package za.co.tellalix.bacs.net.serializable;

/**
 * Snapshot of a temperature node and the base of AnalogNodeSerialized and WallStatNodeSerialized.
 */
public class TempNodeSerialized extends NodeSerialized {
    private static final long serialVersionUID = 8391052725759919380L;

    private int command;
    private double temp;
    private double tempCO;
    /**
     * Setpoints are stored as int but read back as double. After setSetpoint1(21), getSetpoint1()
     * returns 21.0, and fractions cannot be stored.
     */
    private int setpoint1;
    private int  setpoint2;
    /**
     * Stored as double, but setPdoDeadband takes an int, so it only ever holds whole values: 2 is
     * read back as 2.0.
     */
    private double pdodeadband;
    private double afterHDeadBand;
    private double setpointmin;
    private double setpointmax;
    private String time;
    private int dayOfWeek;
    private String timeOn;
    private String timeOff;
    private int backoffDN;
    private int backoff24;
    private double gSensorOffset;
    private int gUnoccupiedDelayX;
    private int gUnoccupiedDelayY;
    private int bmscmd;
    /**
     * Its accessors are getOccupanceCount and setOccupanceCount, without the g prefix.
     */
    private int gOccupanceCount;
    private int gPdoBackoffBits;
    /**
     * Held apart from gUnoccupiedDelayX and gUnoccupiedDelayY; no setter touches another's value.
     */
    private int gCurrUnoccupiedDelayX;
    private int gCurrUnoccupiedDelayY;

    /**
     * Sets time to "00:00" and the other Strings to empty.
     */
    public TempNodeSerialized() {
        command = 0;
        setpoint1 = 0;
        setpoint2 = 0;
        pdodeadband = 0.0;
        timeOn = "";
        timeOff = "";
        backoffDN=0;
        backoff24=0;
        temp = 0.0;
        tempCO = 0.0;
        afterHDeadBand = 0.0;
        setpointmin = 0.0;
        setpointmax = 0.0;
        gSensorOffset = 0.0;
        gUnoccupiedDelayX=0;
        gUnoccupiedDelayY=0;
        gOccupanceCount=0;
        bmscmd = 0;
        gPdoBackoffBits=0;
        gCurrUnoccupiedDelayX=0;
        gCurrUnoccupiedDelayY=0;
        time = "00:00";
        dayOfWeek=0;
    }

    /**
     * Copies every field; a field added to this class must be copied here as well.
     */
    public TempNodeSerialized(TempNodeSerialized node) {
        super((NodeSerialized)node);

        this.command = node.command;
        this.setpoint1 = node.setpoint1;
        this.setpoint2 = node.setpoint2;
        this.pdodeadband = node.pdodeadband;
        this.timeOn = node.timeOn;
        this.timeOff = node.timeOff;
        this.backoffDN = node.backoffDN;
        this.backoff24 = node.backoff24;
        this.temp = node.temp;
        this.tempCO = node.tempCO;
        this.afterHDeadBand = node.afterHDeadBand;
        this.setpointmin = node.setpointmin;
        this.setpointmax = node.setpointmax;
        this.gSensorOffset = node.gSensorOffset;
        this.gUnoccupiedDelayX = node.gUnoccupiedDelayX;
        this.gUnoccupiedDelayY = node.gUnoccupiedDelayY;
        this.bmscmd = node.bmscmd;
        this.gOccupanceCount=node.gOccupanceCount;
        this.gPdoBackoffBits=node.gPdoBackoffBits;
        this.gCurrUnoccupiedDelayX=node.gCurrUnoccupiedDelayX;
        this.gCurrUnoccupiedDelayY=node.gCurrUnoccupiedDelayY;
        this.time = node.time;
        this.dayOfWeek = node.dayOfWeek;
    }

    /**
     * Keeps the common fields from node. Fields not assigned here keep Java defaults: temp,
     * afterHDeadBand and setpointmin are 0.0, dayOfWeek is 0 and time is null, so getTime() can
     * return null for a node built this way.
     */
    public TempNodeSerialized(NodeSerialized node) {
        super(node);
        command = 0;
        setpoint1 = 0;
        setpoint2 = 0;
        pdodeadband = 0.0;
        timeOn = "";
        timeOff = "";
        backoffDN=0;
        backoff24=0;
        tempCO = 0.0;
        setpointmax = 0.0;
        gSensorOffset = 0.0;
        gUnoccupiedDelayX=0;
        gUnoccupiedDelayY=0;
        gOccupanceCount=0;
        bmscmd = 0;
        gPdoBackoffBits=0;
        gCurrUnoccupiedDelayX=0;
        gCurrUnoccupiedDelayY=0;
    }


    /**
     * Widens the stored int, so the result is always a whole number.
     */
    public double getSetpoint1() {
        return setpoint1;
    }


    /**
     * Takes an int to match the stored field, although the getter returns double.
     */
    public void setSetpoint1(int setpoint1) {
        this.setpoint1 = setpoint1;
    }


    public double getSetpoint2() {
        return setpoint2;
    }


    public void setSetpoint2(int setpoint2) {
        this.setpoint2 = setpoint2;
    }

    public int getUnoccupiedDelayX() {
        return gUnoccupiedDelayX;
    }

    public void setUnoccupiedDelayX(int udx) {
        this.gUnoccupiedDelayX = udx;
    }

    public int getUnoccupiedDelayY() {
        return gUnoccupiedDelayY;
    }

    public void setUnoccupiedDelayY(int udy) {
        this.gUnoccupiedDelayY = udy;
    }

    public int getOccupanceCount() {
        return gOccupanceCount;
    }

    public void setOccupanceCount(int ocnt) {
        this.gOccupanceCount = ocnt;
    }


    public int getCurrUnoccupiedDelayX() {
        return gCurrUnoccupiedDelayX;
    }

    public void setCurrUnoccupiedDelayX(int cux) {
        this.gCurrUnoccupiedDelayX = cux;
    }

    public int getCurrUnoccupiedDelayY() {
        return gCurrUnoccupiedDelayY;
    }

    public void setCurrUnoccupiedDelayY(int cuy) {
        this.gCurrUnoccupiedDelayY = cuy;
    }

    public double getPdoDeadband() {
        return pdodeadband;
    }


    /**
     * The int is widened to double on store, so 3 becomes 3.0.
     */
    public void setPdoDeadband(int pdodb) {
        this.pdodeadband = pdodb;
    }


    public int getCommand() {
        return command;
    }


    public void setCommand(int command) {
        this.command = command;
    }


    public int getBmsCmd() {
        return bmscmd;
    }


    public void setBmsCmd(int bmsc) {
        this.bmscmd = bmsc;
    }


    public int getPdoBackoffBits() {
        return gPdoBackoffBits;
    }

    public void setPdoBackoffBits(int pdobobits) {
        this.gPdoBackoffBits = pdobobits;
    }


    public String getTimeOn() {
        return timeOn;
    }


    public void setTimeOn(String timeOn) {
        this.timeOn = timeOn;
    }


    public String getTimeOff() {
        return timeOff;
    }


    public void setTimeOff(String timeOff) {
        this.timeOff = timeOff;
    }


    public int getBackoffDN() {
        return backoffDN;
    }


    public void setBackoffDN(int backoffDN) {
        this.backoffDN = backoffDN;
    }


    public int getBackoff24() {
        return backoff24;
    }


    public void setBackoff24(int backoff24) {
        this.backoff24 = backoff24;
    }


    public double getTemp() {
        return temp;
    }


    public void setTemp(double temp) {
        this.temp = temp;
    }


    public double getTempCO() {
        return tempCO;
    }


    public void setTempCO(double tempCO) {
        this.tempCO = tempCO;
    }


    public double getAfterHDeadBand() {
        return afterHDeadBand;
    }

    public void setAfterHDeadBand(double afterHDB) {
        this.afterHDeadBand = afterHDB;
    }

    public double getSetpointmin() {
        return setpointmin;
    }


    public void setSetpointmin(double setpointmin) {
        this.setpointmin = setpointmin;
    }


    public double getSetpointmax() {
        return setpointmax;
    }

    public void setSetpointmax(double setpointmax) {
        this.setpointmax = setpointmax;
    }

    public double getSensorOffset() {
        return gSensorOffset;
    }


    public void setSensorOffset(double so) {
        this.gSensorOffset = so;
    }


    public String getTime() {
        return time;
    }


    public void setTime(String time) {
        this.time = time;
    }


    public int getDayOfWeek() {
        return dayOfWeek;
    }


    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }
}
