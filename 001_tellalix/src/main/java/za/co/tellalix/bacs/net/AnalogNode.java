/*
 * A network node of type code 8 that adds to TempNode flow readings, a temperature compensation
 * offset and an external loop number. update fills these values from incoming messages. The offset
 * and loop number also move through AnalogNodeSerialized for saving and restoring. initSdoTreeRoot
 * shows them in the SDO tree. The offset is always stored in Celsius and is converted to
 * Fahrenheit only when read while the node is in Fahrenheit mode.
 */
package za.co.tellalix.bacs.net;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.serializable.AnalogNodeSerialized;
import za.co.tellalix.bacs.net.serializable.NodeSerialized;

public class AnalogNode extends TempNode
{
    private int gFlow;
    private int gFlowMin;
    private int gFlowMax;
    private int gFlowId;
    private int gFlowAddrType;
	/**
	 * Always held in Celsius; getTempCompOffset converts it on read, and the SDO field's convert
	 * turns input back to Celsius.
	 */
	private double gTempCompOffset;
	private int extloopNo;

	public AnalogNode(Channel channel, int id, int[] data)
	{
		// The 8 passed to the superclass matches the type code that update checks for.
		super(channel, 8, id, data); 
	}

	public AnalogNode(NodeSerialized nodeSerialized)
	{
		super(nodeSerialized);
		
		// The serialized form must be an AnalogNodeSerialized, or this throws ClassCastException.
		// Only the offset and loop number are restored; the flow values start at zero until a
		// message arrives.
		AnalogNodeSerialized ans = (AnalogNodeSerialized) nodeSerialized;
		setTempCompOffset(ans.getgTempCompOffset());
		setExtloopNo(ans.getExtloopNo());
	}
	
	@Override
	public int[] getSdosToQ()
	{
		// A fixed list of SDO index numbers, built as a new array on every call. It includes 22,
		// which update reads as the temperature compensation.
		return new int[]
		{
			1,
			2,
			3,
			4,
			11,
			22,
			24,
			25,
			40,
			41,
			42,
			43,
			47};
	}
	
	public int getFlow()
	{
		return gFlow;
	}
	
	public void setFlow(int nflow)
	{
		gFlow = nflow;
	}

	public int getFlowMin()
	{
		return gFlowMin;
	}
	
	public void setFlowMin(int nflowmin)
	{
		gFlowMin = nflowmin;
	}
	
	public int getFlowMax()
	{
		return gFlowMax;
	}
	
	public void setFlowMax(int nflowmax)
	{
		gFlowMax = nflowmax;
	}

	public int getFlowId()
	{
		return gFlowId;
	}
	
	public void setFlowId(int pFlowId)
	{
		gFlowId = pFlowId;
	}
	public int getFlowAddrType()
	{
		return gFlowAddrType;
	}

	public double getTempCompOffset()
	{
		if ( isFahrenheit() )
			return MicroMessage.scaleCtoScaleF(gTempCompOffset);
				
		return gTempCompOffset;
	}

	public void setTempCompOffset(double tmpCompOff)
	{
		this.gTempCompOffset = tmpCompOff;
	}

	public int getExtloopNo()
	{
		return extloopNo;
	}

	public void setExtloopNo(int extloopNo)
	{
		this.extloopNo = extloopNo;
	}

	@Override
	public boolean update(MicroMessage m)
	{
		// The superclass update always runs first, and its result is ignored; this method always
		// returns true.
		super.update(m);

		if (m.typeCode == 8)
		{
			switch (m.functionCode)
			{
			case 4:
				// Function code 4 carries the flow PDO; all four flow fields are taken from the
				// same data array.
				gFlow = PdoTypes.FlowAnalog.getFlow(m.data);
				gFlowMin = PdoTypes.FlowAnalog.getMinFlow(m.data);
				gFlowMax = PdoTypes.FlowAnalog.getMaxFlow(m.data);
				gFlowId = PdoTypes.FlowAnalog.getId(m.data);
				break;
			case 7:
				// Only SDO commands below 2 are read; any other command leaves the fields
				// unchanged.
				if (m.getSdoCmd() < 2)
				{
					switch (m.getSdoIndex())
					{
						case 9:
							extloopNo = SdoTypes.ExtLoopId.getExtLoopId(m);
							break;
	
						case 20:
							this.gFlowAddrType = m.data[2]; // 0-2 dec1 dec2 type
							break;
	
						case 22:
							gTempCompOffset = SdoTypes.TempComp.getComp(m);
							break;
					}
				}
				break;
			}
		}
		return true;

	}

	protected SdoTree initSdoTreeRoot()
	{	
		SdoTree root = super.initSdoTreeRoot();
		SdoGroup group = null;
		SdoIndex index = null;
		
		// Relies on the superclass tree having its groups in this order: child 1 gets the loop
		// number and child 2 gets the temperature compensation.
		group = (SdoGroup) root.getChildAt(1);		
		index = new SdoIndex(9, "External LoopNr",3,false,true);
	    index.add(new SdoField(SdoField.DataTyps.Byte, "Loop Number")
	    {
	    	public Object getValue()
	    	{
	    		return extloopNo;
	    	}
	    });
        // The loop-number index is added only when properties are loaded and the external sense
        // loop is enabled; otherwise it is built and dropped.
        if (Main.getProperties() != null && Main.getProperties().isExternalSenseLoopEnabled()) //don't show external sense loop if disabled in app properties
    	group.add(index);

		group = (SdoGroup) root.getChildAt(2);		
		index = new SdoIndex(22, "Temp Comp",3,true,true);
        index.add(new SdoField(SdoField.DataTyps.Double8bit10, "Offset")
        {
        	public Object getValue()
        	{
        		return getTempCompOffset();
        	}
        	
        	// Turns an entered value back into Celsius when the node is in Fahrenheit mode, then
        	// caps it at 5 with no lower limit. In Celsius mode, 7.5 becomes 5.0 and 3.2 stays
        	// 3.2.
        	public Object convert(Object value)
        	{
        		double d = ((Double) value).doubleValue();
        		if (isFahrenheit())
        			d = MicroMessage.scaleFtoScaleC(((Double) value).doubleValue());
        		if ( d > 5) d = 5;
        		return Double.valueOf(d);
        	}
        });
		group.add(index);

		return root;
	}
	
	public AnalogNodeSerialized createSerializable()
	{
		// Builds on the superclass's serialized form and adds only the offset and loop number;
		// flow values are not saved.
		AnalogNodeSerialized obj = new AnalogNodeSerialized(super.createSerializable());
		
		obj.setgTempCompOffset(gTempCompOffset);
		obj.setExtloopNo(extloopNo);
	    
		return obj;
	}

}
