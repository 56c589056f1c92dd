package za.co.tellalix.bacs.net.mlm;

public class ChannelsToUpdate {
    public Boolean ch1=true,ch2=true,ch3=true,ch4=true;

    /**
     * Reads entries 0 to 3 in order as ch1 to ch4. A shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public ChannelsToUpdate(Boolean[] boolList) {
        this.ch1=boolList[0];
        this.ch2=boolList[1];
        this.ch3=boolList[2];
        this.ch4=boolList[3];
    }

    public ChannelsToUpdate() {

    }

    @Override
    public String toString() {
        String returnString="";

        // Each flag is unboxed, so a null entry throws NullPointerException here and in
        // hasChannelToUpdate.
        if (ch1) returnString+="ch1";
        if (ch2) returnString+=" ch2";
        if (ch3) returnString+=" ch3";
        if (ch4) returnString+=" ch4";

        // The string is empty only when all four flags are false.
        if (returnString.equals("")) returnString="None Selected";
        return returnString;
    }

    public Boolean hasChannelToUpdate() {
        return this.ch1 || this.ch2 || this.ch3 || this.ch4;
    }

    public Boolean[] toArray() {
        return new Boolean[] {this.ch1,this.ch2,this.ch3,this.ch4};
    }

    public String toReflectString() {
        return toString();
    }
}
