package za.co.tellalix.bacs.net.data;

/**
 * Constants and nibble-packing helpers for micro messaging frames.
 */
public class MMC
{
    public static final int MICRO_MSG_HEADER_SIZE = 5;

    // function codes for micro messaging / these are valid for payload = none
    public static final int FC_MC = 0; // micro command
    public static final int FC_POLL = 1; // used to detect micro messaging slaves
    public static final int FC_PDO1 = 2;
    public static final int FC_PDO2 = 3;
    public static final int FC_PDO3 = 4;
    public static final int FC_PDO4 = 5;
    public static final int FC_SDO_RQ = 6;
    public static final int FC_SDO_RS = 7;

    // commands for micro messaging slaves
    public static final int MC_CMD_STATE_NOP = 0x00;
    public static final int MC_CMD_STATE_RUN = 0x01;
    public static final int MC_CMD_STATE_STOP = 0x02;
    public static final int MC_CMD_STOP_DIS = 0x03; // tell master to stop or disable periodic events
    public static final int MC_CMD_STOP_EN = 0x04;
    public static final int MC_CMD_NO_ID = 0x7e; // node 0xf is hard wired as no assigned address
    public static final int MC_CMD_ASGN_ADDR = 0x7f; // node 0xf is hard wired to inform master & assign this node an address
    public static final int MC_CMD_STATE_CFG = 0x80; // general commands
    /**
     * This is negative, so it lies outside the 0x00..0xff range the other command codes use.
     */
    public static final int MC_CMD_NOT_POLLING = -1; // no response to poll
    public static final int MC_CMD_MSTR_RSLF = 0x81; // notify the slaves network resolve is busy
    public static final int MC_CMD_RESET = 0x82; // code for telling master slave wants network reset
    public static final int MC_CMD_BSL = 0x8c; // enter boot loader
    public static final int MC_CMD_BSL_INACT = 0x8d; // boot loader inactivity

    public static final int MC_CMD_MSTR_RSLF_LOCKED = 0x96;
    public static final int MC_CMD_USE_LOCKED_ID = 0x97; // master telling slaves to match timestamp
    public static final int MC_CMD_REUSED_LOCKED_ID = 0x98; // telling the slaves reused locked id with different timestamp
    public static final int MC_CMD_CAN_I_USE_LOCKED_ID = 0x99;
    public static final int MC_CMD_LOCK = 0x9a; // tell complying units to lock their network ident
    public static final int MC_CMD_UN_LOCK = 0x9b; // tell complying units to unlock their network ident
    public static final int MC_CMD_SET_ADDR = 0x9c; // set network addr via serial
    public static final int MC_CMD_NETWORK_IS_LOCKED = 0x9d; // status

    public static final String prefixRequest = "-req: ";
    public static final String prefixResponse = "-rsp: ";
    public static final String prefixStatus = "-sts: ";
    public static final String prefixUnknown = "-???: ";

    // used to index and byte value component of code sequence
    public static final int SDO_CMD = 0; // ie read / write
    public static final int SDO_INDEX = 1;
    public static final int SDO_DATA = 2;

    public static final int SDO_CMD_RESPOND_OK = 0;
    public static final int SDO_CMD_WRITE_MASK = 1;
    public static final int SDO_CMD_RESPOND_MASK = 2;
    public static final int SDO_CMD_RESPOND_NACK = 2;

    public static String getMcCommandReadable(int mcCmd)
    {
        // Any code not listed below gets this text, including MC_CMD_STATE_NOP through
        // MC_CMD_STOP_DIS.
        String readable = String.format("-???: unknown command '%d'", mcCmd);
        switch (mcCmd)
        {
        case MC_CMD_REUSED_LOCKED_ID:
            readable = prefixRequest + "reusing my locked id";
            break;
        case MC_CMD_LOCK:
            readable = prefixRequest + "lock the network";
            break;
        case MC_CMD_SET_ADDR:
            readable = prefixRequest + "set id via serial";
            break;
        case MC_CMD_NETWORK_IS_LOCKED:
            readable = prefixStatus + "network is locked";
            break;
        case MC_CMD_UN_LOCK:
            readable = prefixRequest + "un-lock the network";
            break;
        case MC_CMD_MSTR_RSLF:
            readable = prefixRequest + "network resolve started";
            break;
        case MC_CMD_MSTR_RSLF_LOCKED:
            readable = prefixStatus + "poll master locked network startup";
            break;
        case MC_CMD_NO_ID:
            readable = prefixUnknown + "I don't have an id";
            break;
        case MC_CMD_NOT_POLLING:
            readable = prefixRequest + "no response to poll";
            break;
        case MC_CMD_ASGN_ADDR:
            readable = prefixRequest + "try to assign node id";
            break;
        case MC_CMD_CAN_I_USE_LOCKED_ID:
            readable = prefixStatus + "slave locked network startup";
            break;
        case MC_CMD_USE_LOCKED_ID:
            readable = prefixRequest + "locked slaves you must match timestamp";
            break;
        case MC_CMD_RESET:
            readable = prefixRequest + "reset network";
            break;
        case MC_CMD_STOP_EN:
            readable = prefixRequest + "tell poll master to stop polling";
            break;
        case MC_CMD_STATE_CFG:
            readable = prefixUnknown + "MC_CMD_STATE_CFG";
            break;
        case MC_CMD_BSL:
            readable = prefixUnknown + "MC_CMD_BSL";
            break;
        case MC_CMD_BSL_INACT:
            readable = prefixUnknown + "MC_CMD_BSL_INACT";
            break;
        }
        return readable;
    }

    /**
     * True only for FC_PDO1 through FC_PDO4 inclusive, that is, function codes 2 to 5.
     */
    public static boolean isPdo(int functionCode)
    {
        return functionCode >= FC_PDO1 && functionCode <= FC_PDO4;
    }

    /**
     * The low nibble of the function/loop byte holds the loop number, and getFunctionCode reads
     * the high nibble.
     */
    public static int getLoopNo(int fcp_byte)
    {
        return fcp_byte & 0x0f;
    }

    public static int getFunctionCode(int fcp_byte)
    {
        // The mask keeps this right for sign-extended bytes: (byte) 0x80 is -128, and (-128 >> 4)
        // & 0x0f gives 8.
        return ((fcp_byte >> 4) & 0x0f);
    }

    public static byte getFunctionCodeLoop(int fcd, int loop)
    {
        // Each input is cut to four bits, so fcd 6 with loop 3 gives 0x63, and loop 0x13 would
        // also give 0x63. Results of 0x80 and above come back as negative bytes.
        return (byte) (((fcd << 4) & 0xf0) | (loop & 0x0f));
    }

    public static int getIdNo(int types)
    {
        return types & 0x0f;
    }

    public static int getTypeCode(int types)
    {
        return (types >> 4) & 0x0f;
    }

    /**
     * Same layout as getFunctionCodeLoop: typeCode 1 with idNo 0xf gives 0x1f, and getTypeCode and
     * getIdNo split it back.
     */
    public static byte getTypeCodeIdNo(int typeCode, int idNo)
    {
        return (byte) (((typeCode << 4) & 0xf0) | (idNo & 0x0f));
    }

    // used to set the last command for update node addr dialogs
    public static boolean isResetLogCmd(int lastCmd)
    {
        // Only the listed commands return true; every other code, including MC_CMD_NOT_POLLING,
        // returns false.
        boolean logReset = false;
        switch (lastCmd)
        {
        case MMC.MC_CMD_CAN_I_USE_LOCKED_ID:
        case MMC.MC_CMD_BSL:
        case MMC.MC_CMD_MSTR_RSLF:
        case MMC.MC_CMD_MSTR_RSLF_LOCKED:
        case MMC.MC_CMD_STATE_CFG:
        case MMC.MC_CMD_RESET:
        case MMC.MC_CMD_USE_LOCKED_ID:
        case MMC.MC_CMD_LOCK:
        case MMC.MC_CMD_UN_LOCK:
        case MMC.MC_CMD_SET_ADDR:
        case MMC.MC_CMD_REUSED_LOCKED_ID:
            logReset = true;
            break;
        }
        return logReset;
    }

    // used for idle sync master timer
    public static boolean isResetSyncCmd(int mcCmd, boolean lockMode)
    {
        // Unlisted codes leave this false.
        boolean reset = false;
        switch (mcCmd)
        {
        case MMC.MC_CMD_RESET:
        case MMC.MC_CMD_BSL:
        case MMC.MC_CMD_STATE_CFG:
        case MMC.MC_CMD_MSTR_RSLF_LOCKED:
            reset = true;
            break;
        // A plain resolve counts only outside lock mode, while MC_CMD_MSTR_RSLF_LOCKED above
        // counts whatever lockMode is.
        case MMC.MC_CMD_MSTR_RSLF:
        {
            if (!lockMode)
            {
                reset = true;
            }
            break;
        }
        }
        return reset;
    }
}
