package za.co.tellalix.bacs.net.mlm;

/*
 * Holds the values reported for one zone.
 */
public class ZoneData 
{
    /**
     * Only the accessors from serial through command are synchronized. The motor, heat, occupancy
     * and delay fields are read and written without the lock.
     */
    private int zone;
    private String serial;
    private double temp;
    private double tempCO;
    private double setpoint;
    private double pdodeadband;
    private int command;
    
    /**
     * These fields are not set in the constructor, so they start at Java's default of 0.
     */
    private int motorgoto;
    private int motormax;
    private int motormin;
    private int motorpos;
    private int heatout;
    private int heatmax;
    private int motorstatus;
    private int occcount;
    private int backoffbits;
    private int currunoccdelayy;
    private int currunoccdelayx;
    
    public ZoneData(int zone)
    {
        this.zone = zone;
        this.serial = "";
        this.temp = 0.0;
        this.tempCO = 0.0;
        this.setpoint = 0.0;
        this.pdodeadband = 0.0;
        this.command = 0;
        this.occcount = 0;
        this.backoffbits = 0;
        this.currunoccdelayy = 0;
        this.currunoccdelayx = 0;
    }
    
    synchronized public String getSerial()
    {
        return serial;
    }
    
    synchronized public void setSerial(String serial)
    {
        this.serial = serial;
    }
    
    synchronized public void setTemp(double temp)
    {
        this.temp = temp;
    }
    
    synchronized public double getTemp()
    {
        return this.temp;
    }
    
    synchronized public void setTempCO(double tempCO)
    {
        this.tempCO = tempCO;
    }
    
    synchronized public double getTempCO()
    {
        return this.tempCO;
    }
    
    synchronized public void setSetpoint(double setpoint)
    {
        this.setpoint = setpoint;
    }
    
    synchronized public double getSetpoint()
    {
        return this.setpoint;
    }
    
    synchronized public void setPdoDeadband(double pdodeadband)
    {
        this.pdodeadband = pdodeadband;
    }
    
    synchronized public double getPdoDeadband()
    {
        return this.pdodeadband;
    }
    
    synchronized public void setCommand(int command)
    {
        this.command = command;
    }
    
    /**
     * The command is stored as an int but returned widened to double.
     */
    synchronized public double getCommand()
    {
        return this.command;
    }

    public int getMotorGoto() 
    {
        return motorgoto;
    }

    public void setMotorGoto(int motorgoto) 
    {
        this.motorgoto = motorgoto;
    }

    public int getMotorMax() 
    {
        return motormax;
    }

    public void setMotorMax(int motormax) 
    {
        this.motormax = motormax;
    }

    public int getMotorMin() 
    {
        return motormin;
    }

    public void setMotorMin(int motormin) 
    {
        this.motormin = motormin;
    }

    public int getMotorPos() 
    {
        return motorpos;
    }

    public void setMotorPos(int motorpos) 
    {
        this.motorpos = motorpos;
    }

    public int getHeatOut() 
    {
        return heatout;
    }

    public void setHeatOut(int heatout) 
    {
        this.heatout = heatout;
    }

    public int getHeatMax() 
    {
        return heatmax;
    }

    public void setHeatMax(int heatmax) 
    {
        this.heatmax = heatmax;
    }

    /**
     * Status reads and writes motorstatus, which toString prints as MTStatus.
     */
    public int getStatus() 
    {
        return motorstatus;
    }

    public void setStatus(int motorstatus) 
    {
        this.motorstatus = motorstatus;
    }

    public int getOccCount() 
    {
        return occcount;
    }

    public void setOccCount(int occcount) 
    {
        this.occcount = occcount;
    }

    public int getBackoffBits() 
    {
        return backoffbits;
    }

    public void setBackoffBits(int backoffbits) 
    {
        this.backoffbits = backoffbits;
    }

    public int getCurrUnOccDelayX() 
    {
        return currunoccdelayx;
    }

    public void setCurrUnOccDelayX(int currunoccdelayx) 
    {
        this.currunoccdelayx = currunoccdelayx;
    }

    public int getCurrUnOccDelayY() 
    {
        return currunoccdelayy;
    }

    public void setCurrUnOccDelayY(int currunoccdelayy) 
    {
        this.currunoccdelayy = currunoccdelayy;
    }

    
    /**
     * Reads the fields without taking the lock, so one string can mix values from different
     * updates. The delays are printed X first, then Y.
     */
    public String toString()
    {
        String output = "";
        
        output += "Zone " + this.zone + " ";
        output += "Temp " + this.temp + " ";
        output += "CO " + this.tempCO + " ";
        output += "SP " + this.setpoint + " ";
        output += "DB " + this.pdodeadband + " ";
        output += "CMD " + this.command + " ";
        output += "MTGoto " + this.motorgoto + " ";
        output += "MTMax " + this.motormax + " ";
        output += "MTMin " + this.motormin + " ";
        output += "MTPos " + this.motorpos + " ";
        output += "HTMax " + this.heatmax + " ";
        output += "HTOut " + this.heatout + " ";
        output += "MTStatus " + this.motorstatus + " ";
        output += "OccCount " + this.occcount + " ";
        output += "OccBits " + this.backoffbits + " ";
        output += "CccDelayx " + this.currunoccdelayx + " ";
        output += "OccDelayy " + this.currunoccdelayy;

        return output;
    }

}
