package za.co.tellalix.bacs.net.hw.udp;

public enum McuMsgType
{
	MSG_TYPES_RQ_MSG(0),
	MSG_TYPES_RS_MSG(128),
	READ_RQ_MSG(1),
	READ_RS_MSG(193),
	WRITE_RQ_MSG(2),
	WRITE_ACK_RS_MSG(194),
	WRITE_ACK_PENDING_MSG(66),
	WRITE_RS_MSG(130),
	LENGTH_RQ_MSG(3),
	LENGTH_ACK_RS_MSG(195),
	INFO_RQ_MSG(4),
	INFO_RS_MSG(196),
	ERROR_RS_MSG(255);

	private int code;
	
	private McuMsgType(int code)
	{
		this.code = code;
	}
	
	public int getCode()
	{
		return code;
	}
}
