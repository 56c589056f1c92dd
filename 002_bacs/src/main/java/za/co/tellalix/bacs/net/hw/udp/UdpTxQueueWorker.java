/*
 * Encrypts outgoing frames, keeps them until a response arrives, and retransmits them through a
 * CommsSender. addToQueue builds the encrypted frame and appends it to activeUdpMsgs. Each do_work
 * pass sends new frames and resends ones whose timeout has run out. After the final timeout a
 * frame moves to the caller-supplied expiredTxMsgList, an Error event fires, and errorOccurred
 * halts all further sending. setResponseComplete removes answered frames, and
 * extendMsgResponseTime allows 40 s. Every pass of activeUdpMsgs locks that vector, and nested
 * locks are always taken in the order activeUdpMsgs then expiredTxMsgList.
 */
package za.co.tellalix.bacs.net.hw.udp;

import java.util.List;
import java.util.Vector;

import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.hw.CommsSender;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.Worker;

public class UdpTxQueueWorker extends Worker
{

    static private LharLogger logger = new LharLogger(UdpTxQueueWorker.class) ;
    private CommsSender commsSender;
    /**
     * Only triggers a warning: frames are still added past this size.
     */
    private int queueSize;
    private Vector<UdpSenderMessage> activeUdpMsgs;
    /**
     * Owned by the caller. The worker locks on the list object itself, so other users of the list
     * should lock on it too.
     */
    private List<UdpSenderMessage> expiredTxMsgList; 
    /**
     * Counts every transmission, including the first. Sends happen at counts 1 to 4, and the
     * fourth timeout expires the frame, about 20 s after the first send at the normal 5 s timeout.
     */
    private static final int MAX_RETRIES=4;
    private static final long WRITE_DATA_RESPONSE_TIME_MS=40000; // 40 sec
    private static final long NORMAL_RESPONSE_TIME_MS=5000; // 5 sec
    private Crypt crypt;
    /**
     * Counts resends across all frames. Nothing in this class resets it.
     */
    public int retries;
    /**
     * Once set, every pass only sleeps. Nothing in this class clears it, not even clearTxQueue.
     */
    private boolean errorOccurred=false;

    public UdpTxQueueWorker(int queueSize,CommsSender commsSender, List<UdpSenderMessage> expiredTxMsgList)
    {
        super(UdpTxQueueWorker.class.getSimpleName());
        this.commsSender=commsSender;
        this.queueSize=queueSize;
        this.activeUdpMsgs=new Vector<UdpSenderMessage>();
        this.expiredTxMsgList=expiredTxMsgList;
    }
    
    public void setEncrypt(Crypt crypt)
    {
        this.crypt=crypt;
    }
    
    /**
     * Delegates to the sender and leaves activeUdpMsgs untouched. Throws if the worker thread is
     * not alive.
     */
    public synchronized void flush() throws Exception
    {
        if(isAlive())
        {
            getCommsSender().flushTxQueue();
            logger.writeInfo(getName()+" FLUSH");
        }
        else
        {
            throw new Exception(getName()+" not alive!");
        }
    }

    /**
     * Each list is cleared under its own lock, so the two clears are not one atomic step.
     */
    public void clearTxQueue()
    {
        logger.writeInfo();

        synchronized(activeUdpMsgs)
        {
            activeUdpMsgs.clear();
        }
        synchronized(expiredTxMsgList)
        {
            expiredTxMsgList.clear();
        }
    }

    public CommsSender getCommsSender()
    {
        return commsSender;
    }
    public boolean isConnected()
    {
        return getCommsSender().isConnected();
    }

    @Override
    protected void do_work()
    {    
        if(errorOccurred)
        {
            try
            {
                Thread.sleep(10);
            }
            catch (Exception e)
            {
                logger.writeWarningInSingleLine("do_work problem", e);
            }
            return;
        }

        try
        {
            synchronized(activeUdpMsgs)
            {

                Vector<UdpSenderMessage> vectorExpiredMsgs=new Vector<UdpSenderMessage>();

                for(UdpSenderMessage m : activeUdpMsgs)
                {
                    // A timestamp of 0 marks a frame that has not yet been sent. It goes out now,
                    // and its 5 s response window starts.
                    if(m.getTimestamp()==0)
                    {
                        m.setTimestamp(System.currentTimeMillis());
                        m.incrementTxCount();
                        m.setTimout(NORMAL_RESPONSE_TIME_MS);
                        logger.writeFine(m.getInfo());
                        getCommsSender().send(m.getEncryptedData());
                    }
                    else
                    {
                        if(m.checkTimout(System.currentTimeMillis()))
                        {
                            if(m.getTxCount()<MAX_RETRIES)
                            {
                                // A resend keeps the frame's current timeout, so a frame that was
                                // extended stays at 40 s.
                                m.setTimestamp(System.currentTimeMillis());
                                m.incrementTxCount();

                                getCommsSender().send(m.getEncryptedData());
                                retries++;

                            }
                            else
                            {
                                // The break means at most one frame expires per pass, and frames
                                // after it are not checked. Because errorOccurred is now set, no
                                // later pass checks them either.
                                vectorExpiredMsgs.add(m);
                                String msg="msg frame id: "+m.getFrameId()+" data type: "+m.getDataType()+" msg type: "+m.getMsgType()+", offset: "+m.getOffset()+" delivery failed!";
                                logger.writeWarning(msg);
                                getCommsSender().fireConnectionEvent(ConnectionState.Error, msg);
                                errorOccurred=true;
                                break;
                            }
                        }
                    }
                }
                // Removal waits until after the for-each loop, because removing inside it would
                // throw ConcurrentModificationException.
                synchronized(expiredTxMsgList)
                {
                    for(UdpSenderMessage m1 : vectorExpiredMsgs)
                    {
                        System.out.println("_");
                        activeUdpMsgs.remove(m1);
                        expiredTxMsgList.add(m1);
                    }
                }
            }// end lock

            // The sleep happens outside the lock, so addToQueue and setResponseComplete can take
            // it between passes.
            Thread.sleep(10);
        } 
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Requires getBytes() to return at least 18 bytes, or the header copies throw. Bytes 0-1 stay
     * in clear, bytes 2-17 are encrypted as the header, and the rest is padded and encrypted as
     * the payload.
     */
    public void addToQueue(UdpMessage udpMsg) throws Exception
    {
        if(!isAlive())
        {
            throw new Exception(UdpTxQueueWorker.class.getSimpleName()+" not alive!");
        }

        if(udpMsg==null)
            throw new Exception("Discarded null message");

        if(crypt==null)
            throw new Exception("crypt null");

        // The size is read without the lock, and this is only a warning; the frame is still added.
        if(activeUdpMsgs.size()>queueSize)
        {
            logger.writeWarning(String.format("tx queue full!, maxSize=%d, size=%d",queueSize,activeUdpMsgs.size()));
        }
        
        byte[] encryptionPlain=udpMsg.getBytes();
        
        // add the new frame length ( after udp header)
        int frameLength=encryptionPlain.length-18;
        encryptionPlain[12]=(byte)(frameLength&0xff);
        encryptionPlain[11]=(byte)(frameLength>>8);  
        
        byte[] encyptedFrame;
        
        byte[] encryptData;   
            
        // Rounds the payload up to a multiple of 16. For example, 37 % 16 = 5, so 11 is added to
        // give 48, while the header still carries 37.
        int encryptionHdrLength=encryptionPlain.length-18;
        
        // will add padding if this is not a multiple of 16
        if(encryptionHdrLength%16!=0)
        {
            // do block length calculation if header does not align for encryption
            encryptionHdrLength+=16-encryptionHdrLength%16;
        }
        
        byte[] hdr=new byte[16];
        
        // exclude first 2 bytes as they are for device addr
        System.arraycopy(encryptionPlain, 2,hdr, 0, 16);
        
        byte[]encryptedHdr=crypt.enCryptHdr(hdr);
        
        // add padding if needed for block length of 16
        byte[] dataHdr=new byte[encryptionHdrLength];       

        System.arraycopy(encryptionPlain, 18,dataHdr, 0, encryptionPlain.length-18);

        // Payloads with dataType above 0 need the data cipher. If it is not ready the method
        // throws and nothing is queued.
        if(udpMsg.dataType>0)
        {
            if(!crypt.isCryptDataReady())
            {
                throw new Exception("Crypt not ready for data encryption");
            }
            encryptData=crypt.enCryptData(dataHdr);
        }
        else
        {
            encryptData=crypt.enCryptHdr(dataHdr);
        }

        // length now actual length
        encyptedFrame=new byte[encryptionHdrLength+18];
        
        System.arraycopy(encryptionPlain, 0, encyptedFrame, 0, 2);       
        System.arraycopy(encryptedHdr, 0, encyptedFrame,2, 16);
        // The encrypted payload must not be longer than the padded length, or this copy throws.
        System.arraycopy(encryptData, 0, encyptedFrame, 18, encryptData.length);
        
        UdpSenderMessage udpSenderMesssag=new UdpSenderMessage(
        		udpMsg.getFrameId(),udpMsg.getOffset(),udpMsg.dataType,udpMsg.msgType,encyptedFrame);
        
        synchronized(activeUdpMsgs)
        {
            activeUdpMsgs.add(udpSenderMesssag);
        }
    }

    /**
     * Returns the first frame matching both frameId and offset, or null if there is none.
     */
    public UdpSenderMessage findUdpSenderMsg(int frameId, int msgOffset)
    {
        UdpSenderMessage usm=null;
        synchronized(activeUdpMsgs)
        {
            for(UdpSenderMessage m : activeUdpMsgs)
            {
                if(m.getFrameId()==frameId)
                {
                    if(m.getOffset()==msgOffset)
                    {
                        usm=m;
                        break;
                    }
                }
            }
        }
        return usm;
    }


    /**
     * Gives the frame 40 s counted from now. The fields are updated outside the activeUdpMsgs
     * lock.
     */
    public void extendMsgResponseTime(int frameId, int offset)
    {
    	UdpSenderMessage udpSenderMsg= findUdpSenderMsg(frameId, offset);
    	if(udpSenderMsg!=null)
    	{
    		udpSenderMsg.setTimout(WRITE_DATA_RESPONSE_TIME_MS);
    		udpSenderMsg.setTimestamp(System.currentTimeMillis());
    	}
    }
    
    /**
     * dataType is ignored: matching uses only frameId and offset. A frame that is not found, for
     * example one already expired, is left alone.
     */
    public void setResponseComplete(int frameId,int dataType,int offset)
    {
    	
    	UdpSenderMessage udpSenderMsg=findUdpSenderMsg(frameId, offset);
    	if(udpSenderMsg!=null)
    	{
    		synchronized(activeUdpMsgs)
    		{
    			activeUdpMsgs.remove(udpSenderMsg);
    		}
    	}

    }
}
