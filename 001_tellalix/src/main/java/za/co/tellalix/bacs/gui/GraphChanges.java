/*
 * Serializable settings record for one drawing: diffuser positions keyed by integer serial, log
 * nodes keyed by serial text and type, connection and server settings, setpoint limits, a zone
 * table and a network save object, and on/off flags for four channels. Most getters replace a null
 * field with its default before returning it. Deserialization does not run this class's
 * constructor or field initializers, so a field missing from the saved stream arrives null.
 * Diffusers are found by serial with getDiffuser, and the index is then passed to getPosition and
 * getSerial.
 */
package za.co.tellalix.bacs.gui;

import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;

import za.co.tellalix.bacs.net.serializable.NetworkSerialized;
import za.co.tellalix.bacs.net.serializable.ZoneTableSerialized;

public class GraphChanges implements Serializable
{
	/**
	 * Keeping this fixed lets saved streams load after compatible changes to the class; changing
	 * it makes every earlier stream fail to load.
	 */
	private static final long serialVersionUID = 20080701L;
	private class Diffuser implements Serializable
	{
		private int nserialnr;
		private Point2D ptxy;

		public Diffuser(int nserial, Point2D pt)
		{
			nserialnr = nserial;
			setPosition(pt);
			
		}

		public int getSerial()
		{
			return nserialnr;
		}

		public Point2D getPosition()
		{
			return ptxy;
		}

		public void setPosition(Point2D pt)
		{
			ptxy = pt;
		}

	}

	private class LogNode implements Serializable
	{
		private String sserialnr;
		private int nNodeType;

		public LogNode(String sserial, int nType) 
		{
			sserialnr = sserial;
			nNodeType = nType;
		}
		
		public String getSerial()
		{
			return sserialnr;
		}
		
		public int getType()
		{
			return nNodeType;
		}

	}

	private ArrayList<Diffuser> diffusers;
	private String simagebgpath = "";
	private String __ = "";
	private String sparentproject = "";
	/**
	 * Two-element array; getMcuConnection returns this same array object, so changing its elements
	 * changes the stored setting.
	 */
	private String[] sconnection = {"USB", "07040000"};
	private String sserverip = "192.168.0.1";
	private String smcuport = "5000";
	private String sserverport = "5001";
	private String sglobalsp = "";
	private String sspupdate = "";
	private ArrayList<LogNode> lognodes;
	private NetworkSerialized saveObj; 
	private ZoneTableSerialized zoneTable;
	private String spmin = "16";
	private String spmax = "30";
	private String sectionName;
	
	/**
	 * Channel flags hold "1" for active or "0"; index 0 to 3 in the accessors below selects
	 * ch1active to ch4active.
	 */
	private String ch1active;
	private String ch2active;
	private String ch3active;
	private String ch4active;
	
	public GraphChanges()
	{
		diffusers = new ArrayList<Diffuser>();
		saveObj = new NetworkSerialized();
		lognodes = new ArrayList<LogNode>();
		ch1active = "1";
		ch2active = "1";
		ch3active = "1";
		ch4active = "1";
	}

	/**
	 * Keeps serials unique: an existing entry with the same serial is removed and a new one
	 * appended, so re-adding moves it to the end with the new point. Example: with entries 5 then
	 * 7, addDiffuser(5, p) leaves 7 then 5 at p.
	 */
	public void addDiffuser(int nserial, Point2D point)
	{
		int nindex = getDiffuser(nserial);
		if (nindex != -1)
		{
			diffusers.remove(nindex);
		}
		diffusers.add(new Diffuser(nserial, point));
	}

	/**
	 * A (serial, type) pair already in the list is ignored, so each pair appears at most once.
	 */
	public void addLogNode(String sserial, int nNodeType)
	{
		int nindex = getLogNode(sserial, nNodeType);
		if (nindex == -1)
		{
			lognodes.add(new LogNode(sserial, nNodeType));
		}
		
	}

	public void removeLogNode(String sserial, int nNodeType)
	{
		int nindex = getLogNode(sserial, nNodeType);
		if (nindex != -1)
		{
			lognodes.remove(nindex);
        }
	}
	
    public int count()
    {
        return diffusers.size();
    }

    public int logcount()
    {
        return lognodes.size();
    }

	/**
	 * Linear scan with no early exit, returning the last matching index or -1; because addDiffuser
	 * keeps serials unique, there is at most one match.
	 */
	public int getDiffuser(int nserial)
	{
		int nindex = -1;

		for (int i = 0; i < diffusers.size(); i++)
		{
			Diffuser diff = diffusers.get(i);
			int ncheck = diff.getSerial();
			if (ncheck == nserial)
                nindex = i;
        }
		return nindex;
	}

	public int getLogNode(String sserial, int nType)
	{
		int nindex = -1;
		// Recreates the list if it arrived null from a stream; addLogNode and removeLogNode both
		// call this first, so they never meet a null list.
		if (lognodes == null)
			lognodes = new ArrayList<LogNode>();
		for (int i = 0; i < lognodes.size(); i++)
		{
			LogNode tmplognode = lognodes.get(i);
			String scheckserial = tmplognode.getSerial();
			int ncheck = tmplognode.getType();
			// Both serial text and type must match, so the same serial with another type counts as
			// a separate node.
			if (scheckserial.equals(sserial) && (ncheck == nType))
				nindex = i;
		}
		return nindex;
	}

	/**
	 * nindex is expected from getDiffuser or a loop below count(); -1 or an index past the end
	 * throws IndexOutOfBoundsException.
	 */
	public Point2D getPosition(int nindex)
	{
		Diffuser diff = diffusers.get(nindex);
		return diff.getPosition();
	}
	
	public int getSerial(int nindex)
	{
		Diffuser diff = diffusers.get(nindex);
		return diff.getSerial();
	}

	public String getImagepath()
	{
		return simagebgpath;
	}

	public String[] getMcuConnection()
	{
		return sconnection;
	}

	public String getMcuPort()
	{
		if (smcuport == null)
			smcuport = new String("5000");
		return smcuport;
	}

	public String getServerIp()
	{
		if (sserverip == null)
			sserverip = new String("192.168.0.1");
		return sserverip;
	}

	public String getServerPort()
	{
		if (sserverport == null)
			sserverport = new String("5001");
		return sserverport;
	}

	public String getParentProject()
	{
		return sparentproject;
	}

	public String getGlobalSp()
	{
		if (sglobalsp == null)
			sglobalsp = new String("");
		return sglobalsp;
	}

	public String getLastSpChange()
	{
		if (sspupdate == null)
			sspupdate = new String("");
		return sspupdate;
	}

	public void setImagepath(String spath)
	{
		simagebgpath = spath;
	}

	public void setMcuConnection(String[] stemp)
	{
		sconnection = stemp;
	}

	public void setMcuPort(String sport)
	{
		smcuport = sport;
	}
	
	public void setServerPort(String sport)
	{
		sserverport = sport;
	}

	public void setServerIp(String sip)
	{
		sserverip = sip;
	}

	public void setParentProject(String sparent)
	{
		sparentproject = sparent;
	}

	public void setPassword(String spsswrd)
	{
		__ = spsswrd;
	}

	public String getPassword()
	{
		return __;
	}

	public String getSpMin()
	{
		if (spmin == null)
			spmin = new String("16");
		return spmin;
	}

	public String getSpMax()
	{
		if (spmax == null)
			spmax = new String("30");
		return spmax;
	}

	public void setSpMin(String newsp)
	{
		spmin = newsp;

	}

	public void setSpMax(String newsp)
	{
		spmax = newsp;
	}

	public NetworkSerialized getSaveObj()
	{
		if (saveObj == null)
			saveObj = new NetworkSerialized();
		return saveObj;
	}

	public void setSaveObj(NetworkSerialized saveObj)
	{
		this.saveObj = saveObj;
	}


	public ZoneTableSerialized getSerializedZones()
	{
		if(zoneTable==null)
		{
			zoneTable = new ZoneTableSerialized();
		}
		return zoneTable;
	}

	public void setSerializedZones(ZoneTableSerialized zt)
	{
		this.zoneTable = zt;
	}

	public void setSectionName(String section)
	{
		sectionName = section;
	}

	public String getSectionName()
	{
		if(sectionName == null)
		{
			sectionName = "";
		}
		return sectionName;
	}

	/**
	 * Returns the stored "1" or "0" for channel 0 to 3, first storing "1" if that flag is null;
	 * any other index returns "1" and changes nothing.
	 */
	public String getActiveChannelState(int ch)
	{
		String retchstate = "1";
		
		switch(ch)
		{
			case 0:
				if(ch1active==null)
				{
					ch1active = new String("1");
				}
				retchstate = ch1active;
			break;
			case 1:
				if(ch2active==null)
				{
					ch2active = new String("1");
				}
				retchstate = ch2active;
			break;
			case 2:
				if(ch3active==null)
				{
					ch3active = new String("1");
				}
				retchstate = ch3active;
			break;
			case 3:
				if(ch4active==null)
				{
					ch4active = new String("1");
				}
				retchstate = ch4active;
			break;
			default:
			break;
		}
		return retchstate;
	}

	/**
	 * Uses the same 0-to-3 numbering that DiffuserDlg.getChannel returns; any other index,
	 * including -1, is ignored.
	 */
	public void setActiveChannelState(int ch, boolean state)
	{
		String schstate = "1";
		if(state)
		{
			schstate = "1";
		}
		else
		{
			schstate = "0";
		}
		
		switch(ch)
		{
			case 0:
				ch1active = schstate;
			break;
			case 1:
				ch2active = schstate;
			break;
			case 2:
				ch3active = schstate;
			break;
			case 3:
				ch4active = schstate;
			break;
			default:
			break;
		}
	}
}
