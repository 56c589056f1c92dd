/*
 * Identifies a remote device by connection type, address text and port, defaulting to UDP on a
 * fixed address and port 5000. Constructors force the port to PORT_IGNORE for USB and MSTP, and
 * equals ignores the port for those types. It also gives a display form, validity checks per type,
 * and a channel limit per type.
 */
package za.co.tellalix.bacs.net.mlm;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import za.co.tellalix.tools.LharFormatChecker;
import za.co.tellalix.tools.LharIp;

@XmlRootElement
public class DeviceAddress {
    @XmlElement(required = true)
    public String address = "192.168.0.140";
    @XmlElement(required = true)
    public int port = 5000;
    /**
     * Marks an address with no port; set for USB and MSTP.
     */
    public final static int PORT_IGNORE = -1;
    public ConnectionType connectionType = ConnectionType.UDP;

    public DeviceAddress() {

    }

    public DeviceAddress(ConnectionType connectionType, String address, int portNumber) {
        this.connectionType = connectionType;
        this.address = address;
        this.port = portNumber;
        if ((this.connectionType == ConnectionType.USB) || connectionType == ConnectionType.MSTP) {
            this.port = PORT_IGNORE;
        }
    }

    public DeviceAddress(ConnectionType connectionType, String address, String portNumber) {
        // Integer.parseInt throws NumberFormatException when portNumber is not a decimal integer.
        this(connectionType, address, Integer.parseInt(portNumber));
        if ((this.connectionType == ConnectionType.USB) || connectionType == ConnectionType.MSTP) {
            this.port = PORT_IGNORE;
        }
    }

    public DeviceAddress(String usbSerialNumber) {
        this.connectionType = ConnectionType.USB;
        this.address = usbSerialNumber;
        this.port = PORT_IGNORE;
    }

    /**
     * The flag is never read; every call yields an MSTP address with an empty address and no port.
     */
    public DeviceAddress(boolean mstpUsbSerial) {
        this.connectionType = ConnectionType.MSTP;
        this.address = "";
        this.port = PORT_IGNORE;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getPortStr() {
        return "" + port;
    }

    public void setPortFromStr(String num) {
        port = Integer.parseInt(num);
    }

    public String getFullAddress() {
        String address = "";

        if ((this.connectionType == ConnectionType.UDP) || this.connectionType == ConnectionType.TCP) {
            address = this.address + ":" + this.port;
        } else if (this.connectionType == ConnectionType.USB) {
            address = this.address;
        } else if (this.connectionType == ConnectionType.MSTP) {
            address = "USB";
        }
        return this.connectionType + "-" + address;
    }

    @Override
    public String toString() {
        return this.getFullAddress();
    }

    @Override
    public boolean equals(Object obj) {
        int connTypeCol = 5;
        if (obj instanceof DeviceAddress) {
            DeviceAddress othObj = (DeviceAddress) obj;
            // Equal when type and address match; the port is compared only for types other than
            // USB and MSTP. Example: two USB addresses with the same serial and ports 5000 and -1
            // are equal.
            boolean sameType = this.connectionType == othObj.connectionType;
            boolean sameAddress = this.address.equals(othObj.address);
            boolean samePort = true;
            // USB and MSTP connections ignore the port
            if (sameType && ((this.connectionType != ConnectionType.USB) && (this.connectionType != ConnectionType.MSTP))) {
                samePort = this.port == othObj.port;
            }
            if (sameType && sameAddress && samePort) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty address is invalid except for MSTP, which is always valid; DEFAULT is always
     * invalid. UDP and TCP need a port above 0 and an address LharIp accepts, USB needs an address
     * LharFormatChecker accepts as numeric with 8, and any other type is valid whenever the
     * address is non-empty.
     */
    public boolean isValid() {
        boolean valid = false;
        if (!address.isEmpty()) {
            if ((this.connectionType == ConnectionType.UDP) || this.connectionType == ConnectionType.TCP) {
                if ((port > 0) && (LharIp.validIP(address))) valid = true;
            } else if (this.connectionType == ConnectionType.USB) {
                valid = LharFormatChecker.isNumeric(address, 8);
            } else
                valid = true;
        }

        if (this.connectionType == ConnectionType.MSTP) {
            valid = true;
        } else if (this.connectionType == ConnectionType.DEFAULT) {
            valid = false;
        }

        return valid;
    }

    public int getMaxChannels() {
        // MSTP, TCP and UDP allow 4 channels, USB allows 1, and any other type gives -1.
        int fail = -1;

        int max = fail;
        switch (connectionType) {
            case MSTP:
                max = 4;
                break;
            case TCP:
            case UDP:
                max = 4;
                break;
            case USB:
                max = 1;
                break;
            default:
                max = fail;
                break;
        }

        return max;
    }

    public void sextAddress(String address) {
        this.address = address;
    }

    @Override
    public DeviceAddress clone() {
        // Goes through the three-argument constructor, so a USB or MSTP copy always has port -1.
        return new DeviceAddress(this.connectionType, this.address + "", this.port);
    }

    /**
     * True for every type other than USB and MSTP, including DEFAULT.
     */
    public boolean isEthernetConnection() {
        boolean inst = false;
        if ((connectionType != ConnectionType.USB) && (connectionType != ConnectionType.MSTP)) {
            inst = true;
        }
        return inst;
    }

    public boolean isUsbBoxConnection() {
        boolean inst = false;
        if ((connectionType == ConnectionType.USB)) {
            inst = true;
        }
        return inst;
    }

    /**
     * Ignores the connection type; a USB address gives its serial followed by ":-1".
     */
    public String getIpWithPort() {
        return address + ":" + port;
    }

    public String toReflectString() {
        return getFullAddress();
    }
}
