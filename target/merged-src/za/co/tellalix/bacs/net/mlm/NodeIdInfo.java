package za.co.tellalix.bacs.net.mlm;

public class NodeIdInfo {
    /** node channel */
    public int channel;
    /** node serial */
    public String serial;
    /** node type code */
    public int tc;
    /** node id */
    public int id;
    /**
     * Starts at 1 for every new instance, clones included.
     */
    public int problemCount = 1;
    public int index;

    public NodeIdInfo(int channel, String serial, int tc, int id, int index) {
        this.channel = channel;
        this.serial = serial;
        this.tc = tc;
        this.id = id;
        this.index = index;
    }

    /**
     * Overloads rather than overrides Object.equals. It compares channel, serial, tc and id but
     * ignores index and problemCount, and this.serial must not be null.
     */
    public boolean equals(NodeIdInfo niO) {
        if (this.channel == niO.channel) {
            if (this.serial.equals(niO.serial)) {
                if (this.tc == niO.tc) {
                    if (this.id == niO.id) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean equals(int channel, String serial, int tc, int id) {
        if (this.channel == channel) {
            if (this.serial.equals(serial)) {
                if (this.tc == tc) {
                    if (this.id == id) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public String toString() {
        String result = String.format("[ch=%d, serial=%s, tc=%d, id=%d, index=%d]", channel, serial, tc, id, index);

        return result;
    }

    @Override
    protected NodeIdInfo clone() {
        // serial + "" turns a null serial into the text "null".
        NodeIdInfo niNew = new NodeIdInfo(channel, serial + "", tc, id, index);

        return niNew;
    };

}
