/*
 * Node whose type code can be set explicitly. Non-mapped PDO lookups return null, the filter
 * string is the serial number, and the host type code is 0.
 */
package za.co.tellalix.bacs.net.mlm;

public class DummyNode extends Node
{
	Integer nodeType = null;
	
	public DummyNode(int networkNo, int nodeType, boolean isEnabled)
	{
		super(networkNo, nodeType, isEnabled);
	}
	
	public DummyNode(int networkNo, int nodeType, int[] nodeData)
	{
		super(networkNo, nodeType, nodeData);
	}

	/**
	 * Stores the hostId argument as the reported type code and then calls init; the other
	 * constructors leave the code null.
	 */
	public DummyNode(int networkNo, int hostId, int nodeType)
	{
		super(networkNo, nodeType, false);
		this.nodeType = hostId;
		init(networkNo);
	}
	
	public DummyNode(){
		
	}

	@Override
	public <T> T getFieldValueForNonMappedPdoData(String name)
	{
		return null;
	}

	@Override
	public String getFilterString()
	{
		return getSerialNumber();
	}

	@Override
	public int getTypeCode()
	{
		// Gives -1 when no code was stored.
		if (nodeType == null)
		{
			return -1;
		} else
		{
			return nodeType;
		}
	}

	@Override
	public int getHostTypeCode()
	{
		return 0;
	}
}
