package za.co.tellalix.bacs.net.serializable;

/**
 * Adds two fields to the temperature node snapshot.
 */
public class AnalogNodeSerialized extends TempNodeSerialized {

    private static final long serialVersionUID = 7681086779659158897L;
    private double gTempCompOffset;
    private int    extloopNo;


    public AnalogNodeSerialized() {
        gTempCompOffset = 0.0;
        extloopNo = 0;
    }

    /**
     * The cast picks TempNodeSerialized's copy constructor, so every inherited temperature field
     * is copied too.
     */
    public AnalogNodeSerialized(AnalogNodeSerialized node) {
        super((TempNodeSerialized)node);
        gTempCompOffset = node.gTempCompOffset;
        extloopNo = node.extloopNo;
    }

    /**
     * The two fields here keep Java defaults, 0.0 and 0, the same values the no-arg constructor
     * sets.
     */
    public AnalogNodeSerialized(TempNodeSerialized node) {
        super(node);
    }



    public double getgTempCompOffset() {
        return gTempCompOffset;
    }

    public void setgTempCompOffset(double gTempCompOffset) {
        this.gTempCompOffset = gTempCompOffset;
    }

    /**
     * @return the extloopNo
     */
    public int getExtloopNo() {
        return extloopNo;
    }

    /**
     * @param extloopNo the extloopNo to set
     */
    public void setExtloopNo(int extloopNo) {
        this.extloopNo = extloopNo;
    }
}
