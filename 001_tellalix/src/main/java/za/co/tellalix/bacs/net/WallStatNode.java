/*
 * Models a wall thermostat node on top of TempNode, adding an edit-mode value and back-off and
 * back-on timer and BMS command settings. update(MicroMessage) fills these fields from SDO replies
 * after the parent has handled the message. The SDO tree built in initSdoTreeRoot shows the fields
 * through anonymous fields whose getValue reads the current field value. getSdosToQ lists the
 * indexes to request, including 0x2c to 0x2e and 0x32. Of the added fields, only editmode is
 * carried through createSerializable, the serialized constructor, compareSerializable and
 * update(Node).
 */
package za.co.tellalix.bacs.net;

import java.io.Serializable;
import java.util.List;

import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.bacs.net.serializable.NodeSerialized;
import za.co.tellalix.bacs.net.serializable.WallStatNodeSerialized;

public class WallStatNode extends TempNode {

    private static final long serialVersionUID = 2148481987949334896L;
    private int editmode;
    private int backoff_bmscmd;
    private int gBackOnPreTimer;
    private int gBackOnPostTimer;
    private int gBackOnPreBmsCmd;
    private int gBackOnPostBmsCmd;

    /**
     * The occupancy command fields are filled from index 0x30 replies, but this class gives them
     * no getters, tree entries or serialization.
     */
    private int gOcc1BmsCmd;
    private int gOcc1_Backoff_BmsCmd;
    private int gOcc2BmsCmd;
    private int gOcc2_Backoff_BmsCmd;

    public WallStatNode(Channel channel, int id, int[] data) {
	super(channel, 7, id, data);
    }

    public WallStatNode(NodeSerialized nodeSerialized) {

	super(nodeSerialized);
	// The serialized form must be a WallStatNodeSerialized, or this cast throws
	// ClassCastException.
	WallStatNodeSerialized wns = (WallStatNodeSerialized) nodeSerialized;
	setEditmode(wns.getEditmode());
    }

    @Override
    protected SdoTree initSdoTreeRoot() {
	SdoTree root = super.initSdoTreeRoot();

	SdoGroup cmdgrp = null;
	if (PdoTypes.Controll.isExtMode(getCommand()))
	    cmdgrp = (SdoGroup) root.getChildAt(1);

	// This relies on the parent tree's layout, taking child 2 as the control group that receives
	// the edit-mode index.
	SdoGroup cntr_grp = (SdoGroup) root.getChildAt(2);
	SdoIndex index = new SdoIndex(0x32, "Edit mode", 4, true, true);
	index.add(new SdoBitField(SdoField.DataTyps.Bit16, 2, "Edit mode",
		BitFields.EditmodeCommand.names, BitFields.bitMask) {
	    @Override
	    public Object getValue() {
		    return editmode;
	    }
	});
	cntr_grp.add(index);


	SdoGroup cntr_grp2 = null;

	// first sub-group of the control group
	for (int i = 0; i < root.getChildAt(2).getChildCount(); i++) {
	    if (root.getChildAt(2).getChildAt(i) instanceof SdoGroup) {
		cntr_grp2 = (SdoGroup) root.getChildAt(2).getChildAt(i);
		break;
	    }
	}

	// If the control group has no sub-group, the three back-off and back-on indexes are not shown
	// at all, although update still stores their values.
	if (cntr_grp2 != null) {
	    index = new SdoIndex(0x2c, "BMS cmd", 3, true, true);
	    index.add(new SdoBitField(SdoField.DataTyps.Bit8, "Backoff BMS cmd",
		    BitFields.BmsCommand_occupancy.names, BitFields.bitMask) {
		@Override
		public Object getValue() {
		    return backoff_bmscmd;
		}
	    });
	    cntr_grp2.add(index);

	    index = new SdoIndex(0x2d, "Pre/Post Timer", 4, true, true);
	    index.add(new SdoField(SdoField.DataTyps.ByteDec, "Pre Timer(min)") {
		@Override
		public Object getValue() {
		    return gBackOnPreTimer;
		}
	    });
	    index.add(new SdoField(SdoField.DataTyps.ByteDec, "Post Timer(min)") {
		@Override
		public Object getValue() {
		    return gBackOnPostTimer;
		}
	    });
	    cntr_grp2.add(index);

	    index = new SdoIndex(0x2e, "Pre/Post Bms Cmd", 4, true, true);
	    index.add(new SdoBitField(SdoField.DataTyps.Bit8, "Pre Bms Cmd",
		    BitFields.BmsCommand_occupancy.names, BitFields.bitMask) {
		@Override
		public Object getValue() {
		    return gBackOnPreBmsCmd;
		}
	    });
	    index.add(new SdoBitField(SdoField.DataTyps.Bit8, "Post Bms Cmd",
		    BitFields.BmsCommand_occupancy.names, BitFields.bitMask) {
		@Override
		public Object getValue() {
		    return gBackOnPostBmsCmd;
		}
	    });
	    cntr_grp2.add(index);

	}

	return root;
    }

    @Override
    public int[] getSdosToQ() {
	// Index 0x30, which update also decodes, is not in this list, so its fields change only when
	// such a reply arrives by other means.
	int sdotoQ[] = { 1, 2, 3, 4, 11, 13, 24, 25,
		0x28,
		0x29,
		0x2a,
		0x2b,
		0x2c, 0x2d,
		0x2e, 0x2f,
		0x32};

	return sdotoQ;
    }

    public int getEditmode() {
	return editmode;
    }

    public void setEditmode(int editmode) {
	this.editmode = editmode;
    }

    @Override
    public boolean update(MicroMessage m) {
	// The parent's result is the value returned; the field updates below never change it.
	boolean breturn = super.update(m);
	switch (m.functionCode) {
	case 7:
	    // Only function code 7 replies with an SDO command below 2 carry values to store. Other
	    // commands and unlisted indexes leave the fields untouched.
	    if (m.getSdoCmd() < 2) {
		switch (m.getSdoIndex()) {
		case 0x2c:
		    backoff_bmscmd = SdoTypes.BackOffBmsCmd.getBackOffBmsCmd(m);
		    break;
		case 0x2d:
		    gBackOnPreTimer = SdoTypes.BackOnPrePostTimer
			    .getBackOnPreTimer(m);
		    gBackOnPostTimer = SdoTypes.BackOnPrePostTimer
			    .getBackOnPostTimer(m);

		    break;
		case 0x2e:
		    gBackOnPreBmsCmd = SdoTypes.BackOnPrePostBmsCmds
			    .getBackOnPreBmsCmd(m);
		    gBackOnPostBmsCmd = SdoTypes.BackOnPrePostBmsCmds
			    .getBackOnPostBmsCmd(m);
		    break;
		case 0x30:
		    gOcc1BmsCmd = SdoTypes.Occupancy1_2_backoff_bmscmds
			    .getOcc1BmsCmd(m);
		    gOcc1_Backoff_BmsCmd = SdoTypes.Occupancy1_2_backoff_bmscmds
			    .getOcc1_backoff_bmscmds(m);
		    gOcc2BmsCmd = SdoTypes.Occupancy1_2_backoff_bmscmds
			    .getOcc2BmsCmd(m);
		    gOcc2_Backoff_BmsCmd = SdoTypes.Occupancy1_2_backoff_bmscmds
			    .getOcc2_backoff_bmscmds(m);
		    break;
		case 0x32:
		    editmode = SdoTypes.Editmode.getEditmode(m);
		    break;

		default:

		    break;
		}

	    }
	    break;

	default:
	    break;
	}
	return (breturn);
    }

    @Override
    public List<NetworkCompareMessage> compareSerializable(Serializable obj) {
	List<NetworkCompareMessage> msgs = super.compareSerializable(obj);
	WallStatNodeSerialized node = (WallStatNodeSerialized) obj;

	// Only edit mode is compared here. A mismatch is reported as an Error, with the serialized
	// value given before the live one.
	if (node.getEditmode() != editmode) {
	    msgs.add(new NetworkCompareMessage(this,
		    NetworkCompareMessage.Type.Error, "EditMode", String
			    .valueOf(node.getEditmode()), String
			    .valueOf(editmode)));
	}

	return msgs;

    }

    @Override
    public WallStatNodeSerialized createSerializable() {
	WallStatNodeSerialized obj;
	// Only editmode is added to the parent's serialized form; the back-on timers and BMS commands
	// are not saved.
	obj = new WallStatNodeSerialized(super.createSerializable());
	obj.setEditmode(editmode);
	return obj;
    }

	@Override
	public void update(Node ncheck) {
    	super.update(ncheck);
    	// Only editmode is copied from the other node, and ncheck must be a WallStatNode or the
    	// cast throws.
    	WallStatNode wnode = (WallStatNode)ncheck;
    	editmode = wnode.editmode;

	}



	public int getBackoff_bmscmd() {
		return backoff_bmscmd;
	}

	public void setBackoff_bmscmd(int backoff_bmscmd) {
		this.backoff_bmscmd = backoff_bmscmd;
	}

	public int getBackOnPreTimer() {
		return gBackOnPreTimer;
	}

	public void setBackOnPreTimer(int gBackOnPreTimer) {
		this.gBackOnPreTimer = gBackOnPreTimer;
	}

	public int getBackOnPostTimer() {
		return gBackOnPostTimer;
	}

	public void setBackOnPostTimer(int gBackOnPostTimer) {
		this.gBackOnPostTimer = gBackOnPostTimer;
	}

	public int getBackOnPreBmsCmd() {
		return gBackOnPreBmsCmd;
	}

	public void setBackOnPreBmsCmd(int gBackOnPreBmsCmd) {
		this.gBackOnPreBmsCmd = gBackOnPreBmsCmd;
	}

	public int getBackOnPostBmsCmd() {
		return gBackOnPostBmsCmd;
	}

	public void setBackOnPostBmsCmd(int gBackOnPostBmsCmd) {
		this.gBackOnPostBmsCmd = gBackOnPostBmsCmd;
	}
}
