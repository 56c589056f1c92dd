/*
 * Models a temperature controller node, keeping its readings and settings in Celsius and
 * converting them to Fahrenheit on read when the command word selects both extended mode and
 * Fahrenheit. Incoming MicroMessages flow through update, which decodes control PDOs, occupancy
 * PDOs and SDO replies into the fields. The command word decides which decoder layout (old or new)
 * applies, so it is decoded before the values that depend on it. initSdoTreeRoot builds the
 * editable SDO tree from the same fields, and its shape also depends on extended mode, so a mode
 * change seen in update triggers sdoTreeStructureChanged. createSerializable and the
 * NodeSerialized constructor round-trip the state, and compareSerializable reports differences
 * against a saved copy.
 */
package za.co.tellalix.bacs.net;

import java.io.Serializable;
import java.util.List;

import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.bacs.net.serializable.NodeSerialized;
import za.co.tellalix.bacs.net.serializable.TempNodeSerialized;

public class TempNode extends Node {
	private static final long serialVersionUID = -1078335153998627307L;
	/**
	 * Control command word; its bits select extended mode and Fahrenheit, and many branches in
	 * update, initSdoTreeRoot and the converting getters read it, so it must be current before
	 * dependent values are decoded or shown.
	 */
	private int command;
    private double temp;
    private double tempCO;

    //will always store setpoints in C if isFahrenheit: true
    private double setpoint1;
    private double setpoint2;
    /**
     * Filled from control PDOs only in extended mode, where the second setpoint slot carries it
     * instead of setpoint2; its getter returns it without Fahrenheit conversion.
     */
    private double pdodeadband;
    /**
     * Stored from SDO 0x000d only while in extended mode; the getter converts it with the scale
     * variant.
     */
    private double afterHDeadBand;
    private double setpointmin;
    private double setpointmax;
    private String time;
    private int dayOfWeek;
    private String timeOn;
    private String timeOff;
    /**
     * Day bit fields labelled with the BackOffDays names; differences here are reported as errors
     * for wall nodes.
     */
    private int backoffDN; 
    private int backoff24;
    private double gSensorOffset;
    private int gUnoccupiedDelayX;
    private int gUnoccupiedDelayY;
    private int bmscmd;
    /**
     * Set by every occupancy PDO (function code 4), whatever its length.
     */
    private int gOccupanceCount;
    /**
     * This and the two current-delay fields are filled only from seven-byte occupancy PDOs or a
     * snapshot; shorter PDOs leave their previous values.
     */
    private int gPdoBackoffBits;
    private int gCurrUnoccupiedDelayX;
    private int gCurrUnoccupiedDelayY;

    /**
     * Starts every reading and setting at zero and every time string at empty, so the string
     * getters never return null before the first message arrives.
     */
    public TempNode(Channel pChannel, int pNodeType, int pNodeId, int[] pData) {
        super(pChannel, pNodeType, pNodeId, pData);
        command =0;
        temp=0.0;
        tempCO=0.0;
        setpoint1=0.0;
        setpoint2=0.0;
        pdodeadband=0.0;
        afterHDeadBand=0.0;
        setpointmin=0.0;
        setpointmax=0.0;
        time ="";
        dayOfWeek=0;
        timeOn = "";
        timeOff = "";
        backoff24 = 0;
        backoffDN = 0;
        gSensorOffset=0.0;
        gUnoccupiedDelayX=0;
        gUnoccupiedDelayY=0;
        gOccupanceCount=0;
        bmscmd = 0;
        gPdoBackoffBits=0;
    	gCurrUnoccupiedDelayX=0;
    	gCurrUnoccupiedDelayY=0;        
    }
    /**
     * Restores state from a saved snapshot; the argument must be a TempNodeSerialized or the cast
     * throws ClassCastException. The setters store values as given, so they are taken as Celsius,
     * and setpoints arrive as the truncated ints that createSerializable wrote.
     */
    public TempNode(NodeSerialized nodeSerialized) {
    	super(nodeSerialized);
    	TempNodeSerialized tns = (TempNodeSerialized) nodeSerialized;
    	setCommand(tns.getCommand());
    	setTemp(tns.getTemp());
    	setTempCO(tns.getTempCO());
    	setSetpoint1(tns.getSetpoint1());
    	setSetpoint2(tns.getSetpoint2());
    	setPdoDeadBand(tns.getPdoDeadband());
    	setAfterHoursDeadBand(tns.getAfterHDeadBand());
    	setSetpointMin(tns.getSetpointmin());
    	setSetpointMax(tns.getSetpointmax());
    	setTime(tns.getTime());
    	setDayOfWeek(tns.getDayOfWeek());
    	setTimeOn(tns.getTimeOn());
    	setTimeOff(tns.getTimeOff());
    	setBackoff24(tns.getBackoff24());
    	setBackoffDN(tns.getBackoffDN());
    	setSensorOffset(tns.getSensorOffset());
    	setUnoccupiedDelayX(tns.getUnoccupiedDelayX());
    	setUnoccupiedDelayY(tns.getUnoccupiedDelayY());
    	setOccupancyCount(tns.getOccupanceCount());
    	setBmsCmd(tns.getBmsCmd());
    	setPdoBackoffBits(tns.getPdoBackoffBits());
    	setCurrUnoccupiedDelayX(tns.getCurrUnoccupiedDelayX());
    	setCurrUnoccupiedDelayY(tns.getCurrUnoccupiedDelayY());
    }
    
    /**
     * Returns a new array of a fixed set of index numbers on each call; 24, 25 and 40 to 43 are
     * the decimal forms of 0x0018, 0x0019 and 0x0028 to 0x002B, which update decodes.
     */
    public int[] getSdosToQ() {
    	return new int[] {1,2,3,4, 24,25, 40, 41, 42, 43};
    }
    
    /**
     * Uses the absolute conversion CtoF, while getSetpoint2 uses the scale variant;
     * getSetpoint1InC returns the stored value with no conversion.
     */
    public double getSetpoint1() {
    	/* results are always in C, if isFahrenheit: yes -> need to convert to F */
        if (isFahrenheit()) {
        	return MicroMessage.CtoF(setpoint1);
        } else {
        	return setpoint1;
        }
    }
    public double getSetpoint1InC() {
        return setpoint1;
    }
    public void setSetpoint1(double sp1) {
        setpoint1=sp1;
    }
    public double getAfterHoursDeadBand() {
    	/* results are always in C, if isFahrenheit: yes -> need to convert to F */
    	if (isFahrenheit()) {
    		return MicroMessage.scaleCtoScaleF(afterHDeadBand);
    	} else {
    		return afterHDeadBand;
    	}
    }
    public void setAfterHoursDeadBand(double ahdb) {
        afterHDeadBand = ahdb;
    }
    /**
     * Unlike setpoint1, setpoint2 is converted with the scale variant, the same one used for the
     * after-hours band and the sensor offset; its extended-mode tree fields convert entries back
     * with scaleFtoScaleC to match.
     */
    public double getSetpoint2() {
    	/* results are always in C, if isFahrenheit: yes -> need to convert to F */
    	if (isFahrenheit()) {
    		return MicroMessage.scaleCtoScaleF(setpoint2);
    	} else {
        	return setpoint2;
        }
    }
    public double getSetpoint2InC() {
        return setpoint2;
    }
    public void setSetpoint2(double sp2) {
        setpoint2=sp2;
    }
    public double getSetpointMin() {
    	/* results are always in C, if isFahrenheit: yes -> need to convert to F */
    	if (isFahrenheit()) {
            return MicroMessage.CtoF(setpointmin);
    	} else {
        	return setpointmin;
    	}
    }
    public void setSetpointMin(double spmin) {
        setpointmin = spmin;
    }
    public double getSetpointMax() {
    	/* results are always in C, if isFahrenheit: yes -> need to convert to F */
    	if (isFahrenheit()) {
            return MicroMessage.CtoF(setpointmax);
    	} else {
        	return setpointmax;
    	}
    }
    public void setSetpointMax(double spmax) {
        setpointmax = spmax;
    }    
    public double getTemp() {
    	/* results are always in C, if isFahrenheit: yes -> need to convert to F */
    	if (isFahrenheit()) {
            // Readings use the half-degree resolution variant of the conversion rather than the
            // plain CtoF used for setpoints.
            return MicroMessage.CtoF_halfdegree_res(temp); //TODO: ,check why F_halfdegree_res
    	} else {
        	return temp;
    	}
    }
    public double getTempInC() {
        return temp;
    }
    public void setTemp(double tmp) {
        temp=tmp;
    }
    public double getTempCO() {
    	/* results are always in C, if isFahrenheit: yes -> need to convert to F */
    	if (isFahrenheit()) {
            return MicroMessage.CtoF_halfdegree_res(tempCO);
    	} else {
        	return tempCO;
    	}
    }
    public double getTempCOInC() {
        return tempCO;
    }

    public void setTempCO(double tmpco) {
        tempCO = tmpco;
    }
 
    public int getCommand() {
        return command;
    }

    public double getSensorOffset() {
    	/* results are always in C, if isFahrenheit: yes -> need to convert to F */
        if (isFahrenheit()) {
        	return MicroMessage.scaleCtoScaleF(gSensorOffset);
        } else {
        	return gSensorOffset;
        }
    }
    public void setSensorOffset(double soffset) {
        gSensorOffset = soffset;
    }
    /**
     * Changing command here can flip extended mode or Fahrenheit and so change the units every
     * converting getter returns, but unlike update it does not call sdoTreeStructureChanged.
     */
    public void setCommand(int cmd) {
        command=cmd;
    }
    public String getTime() {
        return time;
    }
    public void setTime(String tm) {
        time = tm;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }
    public void setDayOfWeek(int dow) {
        dayOfWeek = dow;
    }

    public String getTimeOn() {
        return timeOn;
    }
    public void setTimeOn(String tm_on) {
        timeOn = tm_on;
    }

    public String getTimeOff() {
        return timeOff;
    }
    public void setTimeOff(String tm_off) {
        timeOff = tm_off;
    }

    public int getBackoffDN() {
        return backoffDN;
    }
    public void setBackoffDN(int bodn) {
        backoffDN=bodn;
    }

    public int getBackoff24() {
        return backoff24;
    }
    public void setBackoff24(int bo24) {
        backoff24=bo24;
    }

    /**
     * Both bits are required: with extended mode off, a set Fahrenheit bit is ignored and every
     * getter returns Celsius.
     */
    public boolean isFahrenheit() {
    	if ( PdoTypes.Controll.isExtMode(command) && PdoTypes.Controll.isFahrenheit(command)) return true;
    	return false;
    }
    /**
     * Calls the base update first, then records extended mode before any field changes, so that a
     * mode switch carried by this message can be detected at the end. Returns the base result
     * unchanged; the decoding here does not affect it.
     */
    @Override
    public boolean update(MicroMessage m) {
        boolean ret = super.update(m);
        boolean oldExtMode = PdoTypes.Controll.isExtMode(command);
        switch (m.functionCode) {
        // Control PDO: command is decoded first, so the isExtMode check below sees the mode
        // carried in this same message; in extended mode the second slot goes to pdodeadband and
        // setpoint2 keeps its previous value.
        case 2:
            command = PdoTypes.Controll.getCommand(m.data);
            tempCO = PdoTypes.Controll.getCoTemp(m.data);
        	if( PdoTypes.Controll.isExtMode(command)) {
        		setpoint1 = PdoTypes.Controll.getSetpoint1New(m.data);
        		pdodeadband = PdoTypes.Controll.getSetpoint2New(m.data);
        	} else {
        		setpoint1 = PdoTypes.Controll.getSetpoint1Old(m.data);
        		setpoint2 = PdoTypes.Controll.getSetpoint2Old(m.data);
        	}
            temp = PdoTypes.Controll.getTemp(m.data);
            break;
        case 4:
        	gOccupanceCount = PdoTypes.Occupy.getCount(m.data);
        	// The backoff bits and current delays are present only in the seven-byte form; shorter
        	// messages update the count alone.
        	if(m.dataLen == 7) {
        		setPdoBackoffBits(PdoTypes.Occupy.getBackoffBits(m.data));
        		setCurrUnoccupiedDelayX(PdoTypes.Occupy.getCurrUnOccDelayX(m.data));
        		setCurrUnoccupiedDelayY(PdoTypes.Occupy.getCurrUnOccDelayY(m.data));
        	}
        	break;
        case 7:
            // SDO replies are decoded only for commands below 2; others are ignored, and indices
            // not listed fall through the switch with no change.
            if(m.getSdoCmd() < 2) {
                switch (m.getSdoIndex()) {
                case 0x000b:
                	// Unlike the control PDO, this reply updates setpoint2 in both layouts. The
                	// layout follows the command held at the time, so a reply that arrives before
                	// any control PDO or 0x000c reply is decoded with the default command value.
                	if( PdoTypes.Controll.isExtMode(command)) {
                		setpoint1 = SdoTypes.Setpoint.get1New(m);
                		setpoint2 = SdoTypes.Setpoint.get2New(m);
                	} else {
                		setpoint1 = SdoTypes.Setpoint.get1Old(m);
                		setpoint2 = SdoTypes.Setpoint.get2Old(m);
                	}           
                    break;
                case 0x000c:
                	// Replacing command here can switch extended mode; the check after the switch
                	// then signals that the tree must be rebuilt.
                	command = SdoTypes.TempCmd.getTempCmd(m);
                    break;
                case 0x000d:
                	// Outside extended mode a 0x000d reply is ignored.
                	if( PdoTypes.Controll.isExtMode(command)) {
                		afterHDeadBand = SdoTypes.AfterHoursDeadband.getAfterHoursDeadBand(m);
                	}
                	break;
                case 0x0017:
                	gSensorOffset = SdoTypes.SensorComp.getComp(m);
                	break;
                case 0x0018:
                	bmscmd = SdoTypes.BmsCmd.getBmsCmd(m);
                	break;
                case 0x0019:
                	if( PdoTypes.Controll.isExtMode(command)) {
                		setpointmin = SdoTypes.SetpointMinMax.getMinNew(m);
                		setpointmax = SdoTypes.SetpointMinMax.getMaxNew(m);        		
                	} else {
                		setpointmin = SdoTypes.SetpointMinMax.getMinOld(m);
                		setpointmax = SdoTypes.SetpointMinMax.getMaxOld(m);        		
                	}
                	break;
                case 0x0028:
                    // 0x0028 carries the clock and weekday; 0x0029 and 0x002A reuse the same time
                    // decoder for the off and on times.
                    time = SdoTypes.Rtc.getTime(m);
                    dayOfWeek = SdoTypes.Rtc.getDay(m);
                    break;
                case 0x0029:
                    timeOff = SdoTypes.Rtc.getTime(m);
                    break;
                case 0x002A:
                    timeOn = SdoTypes.Rtc.getTime(m);
                    break;
                case 0x002B:
                    backoffDN = SdoTypes.BackOff.getDayNight(m); 
                    backoff24 = SdoTypes.BackOff.getDay24(m);
                    break;
                case 0x002F:
                    gUnoccupiedDelayX = SdoTypes.UnoccupiedDelays.getUnoccupiedDelayX(m);
                    gUnoccupiedDelayY = SdoTypes.UnoccupiedDelays.getUnoccupiedDelayY(m);
                    break;
                }
            }
        }
        // initSdoTreeRoot picks its fields by extended mode, so a mode change in this message
        // makes the tree stale; if the mode is unchanged, the tree is left alone.
        if ( oldExtMode != PdoTypes.Controll.isExtMode(command)) sdoTreeStructureChanged();
    	return ret;
    }
	@Override
	protected SdoTree initSdoTreeRoot() {
		SdoTree root = super.initSdoTreeRoot();
		SdoGroup group = new SdoGroup(Messages.getString("TempNode.1")); //$NON-NLS-1$
		SdoIndex index;
		// Two entries share index 0x000b; the first is built with the last constructor flag false
		// and the second with it true.
		if(PdoTypes.Controll.isExtMode(command) ) {
			index = new SdoIndex(0x000b,Messages.getString("TempNode.6"),5,true,true,false);  //$NON-NLS-1$
		} else {
			index = new SdoIndex(0x000b,Messages.getString("TempNode.8"),4,true,true,false);  //$NON-NLS-1$
		}
		if( PdoTypes.Controll.isExtMode(command)) {
			// Setpoint 1 is absolute, so an entry converts back with FtoC, the inverse of the CtoF
			// used by getSetpoint1.
			index.add(new SdoField(SdoField.DataTyps.SetPoint, Messages.getString("TempNode.6")) {  //$NON-NLS-1$
				public Object getValue() {
					return getSetpoint1();
				}
				public Object convert(Object value) {
					if (isFahrenheit()) {
						return MicroMessage.FtoC((Double) value);
					} else {
						return value;
					}
				}				
			});
			// The band converts back with the scale variant, matching getSetpoint2.
			index.add(true, new SdoField(SdoField.DataTyps.Double8bit10, Messages.getString("TempNode.7")) { //$NON-NLS-1$
				public Object getValue() {
					return getSetpoint2();
				}			
				public Object convert(Object value) {
					if (isFahrenheit()) {
						return MicroMessage.scaleFtoScaleC((Double) value);
					} else {
						return value;
					}
				}				
			});
			// Constant Enable byte of 1 for this entry; the mirror entry below sends 2.
			index.add(true,new SdoField(SdoField.DataTyps.Byte,"Enable") { //$NON-NLS-1$
				public Object getValue() {
					return (int) 1;
				}
			});
		} else {
			// Old-layout fields have no convert override, so entries pass through unchanged;
			// isFahrenheit is false outside extended mode, so the getters return Celsius here as
			// well.
			index.add(new SdoField(SdoField.DataTyps.Double8bit, Messages.getString("TempNode.8")) {  //$NON-NLS-1$
				public Object getValue() {
					return getSetpoint1(); 
				}
			});
			index.add(true,new SdoField(SdoField.DataTyps.Double8bit, Messages.getString("TempNode.9")) { //$NON-NLS-1$
				public Object getValue() {
					return getSetpoint2(); 
				}			
			});
		}
		group.add(index);
		// The second 0x000b entry mirrors the first, with the true flag moved from the second
		// field to the first and Enable set to 2.
		if( PdoTypes.Controll.isExtMode(command)) {
			index = new SdoIndex(0x000b,Messages.getString("TempNode.7"),5,true,true,true);  //$NON-NLS-1$
		} else {
			index = new SdoIndex(0x000b,Messages.getString("TempNode.9"),4,true,true,true);  //$NON-NLS-1$			
		}
		if( PdoTypes.Controll.isExtMode(command)) {
			index.add(true,new SdoField(SdoField.DataTyps.SetPoint, Messages.getString("TempNode.6")) { //$NON-NLS-1$
				public Object getValue() {
					return getSetpoint1();
				}
				public Object convert(Object value) {
					if (isFahrenheit()) {
						return MicroMessage.FtoC((Double) value);
					} else {
						return value;
					}
				}
			});
			index.add(new SdoField(SdoField.DataTyps.Double8bit10, Messages.getString("TempNode.7")) { //$NON-NLS-1$
				public Object getValue() {
					return getSetpoint2();
				}
				public Object convert(Object value) {
					if (isFahrenheit()) {
						return MicroMessage.scaleFtoScaleC((Double) value);
					} else {
						return value;
					}
				}
			});
			index.add(true,new SdoField(SdoField.DataTyps.Byte,"Enable") { //$NON-NLS-1$
				public Object getValue() {
					return (int) 2;
				}
			});
		} else {
			index.add(true,new SdoField(SdoField.DataTyps.Double8bit, Messages.getString("TempNode.8")){ //$NON-NLS-1$
				public Object getValue() {
					return getSetpoint1();
				}
				
			});
			index.add(new SdoField(SdoField.DataTyps.Double8bit, Messages.getString("TempNode.9")){ //$NON-NLS-1$
				public Object getValue() {
					return getSetpoint2();
				}
				
			});
		}
		group.add(index);
		// The after-hours band is offered only on wall nodes in extended mode, in line with
		// update, which stores 0x000d only in extended mode.
		if (isTYPE_WALL() && PdoTypes.Controll.isExtMode(command)) {
			index = new SdoIndex(0x000d,"After Hours Backoff band",3, true,true); //$NON-NLS-1$
			index.add(new SdoField(SdoField.DataTyps.Double8bit10, "Backoff band") { //$NON-NLS-1$
				public Object getValue() {
					return getAfterHoursDeadBand();
				}
				@Override
				public Object convert(Object value) {
					if (isFahrenheit()) {
						return MicroMessage.scaleFtoScaleC((Double) value);
					}
					return value;
				}
			});
			group.add(index);
		}
		index = new SdoIndex(0x000c,Messages.getString("TempNode.10"),4, true,true);  //$NON-NLS-1$
		String[] names;
		// The command bit names differ between layouts, so the same word is labelled with the
		// table for the current mode.
		if( PdoTypes.Controll.isExtMode(command)) {
			names = BitFields.TempCommandExt.names;
		} else {
			names = BitFields.TempCommandOld.names;			
		}
		index.add(new SdoBitField(SdoField.DataTyps.Bit16r,2,Messages.getString("TempNode.11"),names, BitFields.bitMask) { //$NON-NLS-1$
			public Object getValue() {
				return command;
			}
		});
		group.add(index);
		// The BMS command entry exists only in extended mode; its value is the bmscmd field from
		// SDO 0x0018, not the result of getBmscmd.
		if (PdoTypes.Controll.isExtMode(command)) {
			index = new SdoIndex(0x0018,Messages.getString("TempNode.12"),3,true,true); //$NON-NLS-1$
			index.add(new SdoBitField(SdoField.DataTyps.Bit8,Messages.getString("TempNode.13"),BitFields.BmsCommand_occupancy.names, BitFields.bitMask) { //$NON-NLS-1$
				public Object getValue() {
					return bmscmd;
				}
			});
			group.add(index);
		}		
		root.addSdoGroup(group);
		group = new SdoGroup("Setup");
		index = new SdoIndex(0x0017,"Sensor Offset",3,true,true);		
		index.add(new SdoField(SdoField.DataTyps.DoubleS8bit10,"Offset") {
			public Object getValue() {
				return getSensorOffset();
			}
			// Converts first, then clamps to plus or minus 5, so the limit always applies in
			// Celsius: an entry of 7.0 on a Celsius node is stored as 5.0, and -6.2 as -5.0.
			public Object convert(Object value) {
				double d = (double) (Double) value;
				if (isFahrenheit()) {
					d=MicroMessage.scaleFtoScaleC((Double) value);
				}
				if(d > 5.0) d = 5.0;
				if(d < -5.0) d = -5.0;
				
				return d;
			}
		});
		group.add(index);
		index = new SdoIndex(0x0019,Messages.getString("TempNode.14"),4,true,true); //$NON-NLS-1$
		// Min and max are absolute temperatures, so like setpoint1 they convert back with FtoC in
		// extended mode; the old layout passes entries through.
		if (PdoTypes.Controll.isExtMode(command)) {
			index.add(new SdoField(SdoField.DataTyps.SetPoint,Messages.getString("TempNode.15")) { //$NON-NLS-1$
				public Object getValue() {
					return getSetpointMin();
				}
				public Object convert(Object value) {
					if (isFahrenheit()) {
						return MicroMessage.FtoC((Double) value);
					} else {
						return value;
					}
				}				
			});
			index.add(new SdoField(SdoField.DataTyps.SetPoint,Messages.getString("TempNode.16")) { //$NON-NLS-1$
				public Object getValue() {
					return getSetpointMax();
				}
				public Object convert(Object value) {
					if (isFahrenheit()) {
						return MicroMessage.FtoC((Double) value);
					} else {
						return value;
					}
				}
			});
		} else {
			index.add(new SdoField(SdoField.DataTyps.Double8bit,Messages.getString("TempNode.17")) { //$NON-NLS-1$
				public Object getValue() {
					return getSetpointMin();
				}				
			});
			index.add(new SdoField(SdoField.DataTyps.Double8bit,Messages.getString("TempNode.18")) { //$NON-NLS-1$
				public Object getValue() {
					return getSetpointMax();
				}
				
			});
		}
		group.add(index);
		// Clock and backoff schedule entries exist only on wall nodes; the backoff ones go into a
		// nested Backoff group under Setup.
		if (isTYPE_WALL()) {
			index = new SdoIndex(0x0028,Messages.getString("TempNode.19"),5,true,true); //$NON-NLS-1$
			index.add(new SdoField(SdoField.DataTyps.Time,2,Messages.getString("TempNode.20")) { //$NON-NLS-1$
				public Object getValue() {
					return time;
				}
				
			});
			index.add(new SdoField(SdoField.DataTyps.Day,Messages.getString("TempNode.21")) { //$NON-NLS-1$
				public Object getValue() {
					return dayOfWeek;
				}
				
			});
			group.add(index);
			SdoGroup group2 = new SdoGroup("Backoff");
			group.add(group2);
			index = new SdoIndex(0x0029,Messages.getString("TempNode.22"),4,true,true); //$NON-NLS-1$
			index.add(new SdoField(SdoField.DataTyps.Time,2,Messages.getString("TempNode.23")) { //$NON-NLS-1$
				public Object getValue() {
					return timeOff;
				}
				
			});
			group2.add(index);
			index = new SdoIndex(0x002a,Messages.getString("TempNode.24"),4,true,true); //$NON-NLS-1$
			index.add(new SdoField(SdoField.DataTyps.Time,2,Messages.getString("TempNode.25")) { //$NON-NLS-1$
				public Object getValue() {
					return timeOn;
				}
				
			});
			group2.add(index);
			index = new SdoIndex(0x002b,Messages.getString("TempNode.26"),4,true,true); //$NON-NLS-1$
			index.add(new SdoBitField(SdoField.DataTyps.Bit8,Messages.getString("TempNode.27"),BitFields.BackOffDays.names,BitFields.bitMask) { //$NON-NLS-1$
				public Object getValue() {
					return backoffDN;
				}
				
			});					
			index.add(new SdoBitField(SdoField.DataTyps.Bit8,Messages.getString("TempNode.28"),BitFields.BackOffDays.names,BitFields.bitMask) { //$NON-NLS-1$
				public Object getValue() {
					return backoff24;
				}
				
			});
			group2.add(index);
		}
		// Unoccupied delays are added for every node type; the current delays from occupancy PDOs
		// are not shown in the tree.
		index = new SdoIndex(0x002f,"Unoccupied Delays",6,true,true);
		index.add(new SdoField(SdoField.DataTyps.Int,2,"Delay 1(s)") {
			public Object getValue() {
				return gUnoccupiedDelayX;
			}
		});
		index.add(new SdoField(SdoField.DataTyps.Int,2,"Delay 2(s)") {
			public Object getValue() {
				return gUnoccupiedDelayY;
			}
		});
		group.add(index);
		root.addSdoGroup(group);
		return root;
	}
	@Override
	public List<NetworkCompareMessage> compareSerializable(Serializable obj) {
		List<NetworkCompareMessage> msgs = super.compareSerializable(obj);
		TempNodeSerialized node = (TempNodeSerialized)obj;
		if (node.getCommand() != command) msgs.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Warning, Messages.getString("TempNode.29"), String.valueOf(node.getCommand()),String.valueOf(command))); //$NON-NLS-1$
		// The saved setpoint is compared with the live one truncated to int, matching how
		// createSerializable stores it: a live 21.7 against a saved 21 gives no message, and
		// against a saved 22 gives one. Both values are shown in Fahrenheit only when the saved
		// command selects it.
		if (node.getSetpoint1() != (int) setpoint1) {
			if (PdoTypes.Controll.isExtMode(node.getCommand()) && PdoTypes.Controll.isFahrenheit(node.getCommand())) {
				msgs.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Warning, Messages.getString("TempNode.32"), String.valueOf(MicroMessage.CtoF(node.getSetpoint1())), String.valueOf(MicroMessage.CtoF(setpoint1)))); //$NON-NLS-1$
			} else {
				msgs.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Warning, Messages.getString("TempNode.35"), String.valueOf(node.getSetpoint1()), String.valueOf(setpoint1))); //$NON-NLS-1$
			}
		}
		// Setpoint 2 is compared the same truncated way but is always shown in stored Celsius
		// form.
		if (node.getSetpoint2() != (int) setpoint2) {
			msgs.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Warning, Messages.getString("TempNode.38"), String.valueOf(node.getSetpoint2()), String.valueOf(setpoint2))); //$NON-NLS-1$
		}
		if (isTYPE_WALL()) {
			if (node.getBackoffDN() != backoffDN) { 
				msgs.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Error, Messages.getString("TempNode.41"), String.valueOf(node.getBackoffDN()), String.valueOf(backoffDN))); //$NON-NLS-1$
			}
			if (node.getBackoff24() != backoff24) { 
				msgs.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Error, Messages.getString("TempNode.44"), String.valueOf(node.getBackoff24()), String.valueOf(backoff24))); //$NON-NLS-1$
			}
			// equals is called on the saved strings, so the snapshot's timeOff and timeOn must be
			// non-null here.
			if (!node.getTimeOff().equals(timeOff)) { 
				msgs.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Error, Messages.getString("TempNode.47"), String.valueOf(node.getTimeOff()), String.valueOf(timeOff))); //$NON-NLS-1$
			}
			if (!node.getTimeOn().equals(timeOn)) {
				msgs.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Error, Messages.getString("TempNode.50"), String.valueOf(node.getTimeOn()), String.valueOf(timeOn))); //$NON-NLS-1$
			}
		}
		return msgs;
	}
	@Override
	public TempNodeSerialized createSerializable() {
		TempNodeSerialized obj = new TempNodeSerialized(super.createSerializable());
		obj.setCommand(command);
		obj.setTemp(temp);
		obj.setTempCO(tempCO);
		obj.setSetpoint1((int)setpoint1);
		obj.setSetpoint2((int)setpoint2);
		obj.setPdoDeadband((int)pdodeadband);
		obj.setAfterHDeadBand(afterHDeadBand);
		obj.setSetpointmin(setpointmin);
		obj.setSetpointmax(setpointmax);
		obj.setTime(time);
		obj.setDayOfWeek(dayOfWeek);
		obj.setTimeOn(timeOn);
		obj.setTimeOff(timeOff);
		obj.setBackoffDN(backoffDN);
		obj.setBackoff24(backoff24);
		obj.setSensorOffset(gSensorOffset);
		obj.setUnoccupiedDelayX(gUnoccupiedDelayX);
		obj.setUnoccupiedDelayY(gUnoccupiedDelayY);
		obj.setBmsCmd(bmscmd);
		obj.setOccupanceCount(gOccupanceCount);
    	obj.setPdoBackoffBits(gPdoBackoffBits);
    	obj.setCurrUnoccupiedDelayX(gCurrUnoccupiedDelayX);
    	obj.setCurrUnoccupiedDelayY(gCurrUnoccupiedDelayY);
		return obj;
	}
	@Override
	public void update(Node ncheck) {
		super.update(ncheck);
		TempNode tempnode = (TempNode) ncheck;
		backoff24 = tempnode.backoff24;
		backoffDN = tempnode.backoffDN;
		command = tempnode.command;
		dayOfWeek = tempnode.dayOfWeek;
		setpoint1 = tempnode.setpoint1;
		setpoint2 = tempnode.setpoint2;
		setpointmax = tempnode.setpointmax;
		setpointmin = tempnode.setpointmin;
		temp = tempnode.temp;
		tempCO = tempnode.tempCO;
		time = tempnode.time;
    	timeOff = tempnode.timeOff;
    	timeOn = tempnode.timeOn;
    }
	public void setPdoDeadBand(double pdodeadband) {
		this.pdodeadband = pdodeadband;
	}
	public double getPdoDeadBand() {
		return pdodeadband;
	}
	/**
	 * Derived from command shifted right by 8, so a command of 0x0312 gives 3; the bmscmd field
	 * set from SDO 0x0018 and shown in the tree is held separately.
	 */
	public int getBmscmd() {
		return command >> 8;
	}
	public void setBmsCmd(int bmscd) {
		bmscmd = bmscd;
	}
	public int getUnoccupiedDelayX() {
		return gUnoccupiedDelayX;
	}
	public void setUnoccupiedDelayX(int gUnoccupiedDelayX) {
		this.gUnoccupiedDelayX = gUnoccupiedDelayX;
	}
	public int getUnoccupiedDelayY() {
		return gUnoccupiedDelayY;
	}
	public void setUnoccupiedDelayY(int gUnoccupiedDelayY) {
		this.gUnoccupiedDelayY = gUnoccupiedDelayY;
	}
	public int getOccupancyCount() {
		return gOccupanceCount;
	}
	public void setOccupancyCount(int nocc) {
		gOccupanceCount = nocc;
	}
	/**
	 * Set only by seven-byte occupancy PDOs or when restoring from a snapshot.
	 */
	public void setPdoBackoffBits(int gPdoBackoffBits) {
		this.gPdoBackoffBits = gPdoBackoffBits;
	}
	public int getPdoBackoffBits() {
		return gPdoBackoffBits;
	}
	public void setCurrUnoccupiedDelayX(int gCurrUnoccupiedDelayX) {
		this.gCurrUnoccupiedDelayX = gCurrUnoccupiedDelayX;
	}
	public int getCurrUnoccupiedDelayX() {
		return gCurrUnoccupiedDelayX;
	}
	public void setCurrUnoccupiedDelayY(int gCurrUnoccupiedDelayY) {
		this.gCurrUnoccupiedDelayY = gCurrUnoccupiedDelayY;
	}
	public int getCurrUnoccupiedDelayY() {
		return gCurrUnoccupiedDelayY;
	}
}
