package za.co.tellalix.bacs.net.serializable;

public class WallStatNodeSerialized extends TempNodeSerialized {

    private static final long serialVersionUID = 4968793641520756945L;
    private int editmode;


    public WallStatNodeSerialized() {
    }

    /**
     * Copies all temperature fields from node; editmode starts at 0.
     */
    public WallStatNodeSerialized(TempNodeSerialized node) {
        super(node);
    }

    /**
     * The cast keeps the TempNodeSerialized copy constructor in use.
     */
    public WallStatNodeSerialized(WallStatNodeSerialized node) {
        super((TempNodeSerialized)node);
        editmode=node.editmode;
    }

    public int getEditmode() {
        return editmode;
    }


    public void setEditmode(int editmode) {
        this.editmode = editmode;
    }

}
