/*
 * Contract for a link to a master controller: a caller sets the address with setup(), calls
 * connect(), registers message and connection-state listeners, and sends raw commands or
 * BacsMessages. getType() reports which TYPE_ constant describes the link, and getSender() exposes
 * the command sender that writes the data.
 */
package za.co.tellalix.bacs.net.hw;

import java.util.Iterator;

import za.co.tellalix.bacs.net.BacsMessage;
import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.event.ConnectionStateEvent;
import za.co.tellalix.bacs.net.event.ConnectionStateListener;
import za.co.tellalix.bacs.net.event.MessageEventListener;

public interface MasterControllerHWConnector
{
    /**
     * Values returned by getType(); the TCP connector returns TYPE_TCP.
     */
    public final static int TYPE_USB = 1;
    public final static int TYPE_TCP = 2;
    public final static int TYPE_RMI = 3;

    public int getType();
    public String getAddress();


    /**
     * In the TCP connector, setup() only stores the values, and connect() uses them later.
     */
    public void setup(String pRemoteIp, int port);
    public boolean connect();
    public void disconnect();
    public boolean isConnected();

    public void addMessageListener(MessageEventListener pMsgListener);
    public void addMessageListeners(Iterator<MessageEventListener> pMsgListenerList);
    public void removeMessageListener(MessageEventListener pMsgListener);
    public void removeAllMessageListeners();

    public void sendMessage(BacsMessage pMsg)throws Exception;
    public void sendMessage(byte[] pCmd)throws Exception;

    public GenericCommandSender getSender();
    public long getCrcErrorCount();
    public void resetCrcErrorCount();

    public int getChanelCount();

    public void addConnectionStateListener(ConnectionStateListener conectionStateListener);
    public void removeConnectionStateListener(ConnectionStateListener conectionStateListener);
    public void removeAllConnectionStateListener();
    public void fireConnectionEvent(ConnectionState state, String message);

}//MasterControllerHWConnector
