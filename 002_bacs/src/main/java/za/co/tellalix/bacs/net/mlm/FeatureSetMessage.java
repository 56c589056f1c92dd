/*
 * Feature-set message, passed type 2 to BacsMessage, that is receive-only: it can be constructed
 * from incoming data, but getBytes always throws IllegalStateException.
 */
package za.co.tellalix.bacs.net.mlm;

import za.co.tellalix.bacs.net.exceptions.MessageFormatException;
import za.co.tellalix.bacs.net.message.BacsMessage;

public class FeatureSetMessage extends BacsMessage {

    public FeatureSetMessage(String sender, String recipient, int transactionNo, long time) throws MessageFormatException {
        super(2, sender, recipient, transactionNo, time);
    }

    @Override
    public byte[] getBytes() {
        throw new IllegalStateException("This message is a receve message only. It can not be sent");
    }
}
