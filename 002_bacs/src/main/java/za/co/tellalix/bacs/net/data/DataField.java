/*
 * Defines the common base for typed network data fields. Each field holds a description, byte
 * offset, size, read-only flag and a wrapped value object of type V, and subclasses supply encode,
 * decode and copyOf. Both constructors run init, which creates the listener list and the bounded
 * event queue. Update notifications are wrapped as Runnables and offered to that queue; running
 * one calls every registered listener. Both the text form and equality rest on the description
 * plus the rendered value.
 */
package za.co.tellalix.bacs.net.data;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;

import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.tools.LharLogger;

/**
 * Lists the concrete field classes so JAXB can bind them wherever a DataField reference appears;
 * because the class itself is transient, its annotated properties are mapped on each subclass.
 */
@XmlSeeAlso({BcdField.class,
    LookupBitField.class,
    BitField.class,
    IntField.class,
    ListField.class,
    RealField.class,
    StringField.class,
    TimeField.class,
    RawField.class})
@XmlTransient

public abstract class DataField<T extends DataField<T, V>, V extends Data> {

    private static LharLogger logger = new LharLogger(DataField.class);

    public static interface DataFieldUpdateEventListener {

        public void dataFieldUpdateEvent(Object value);
    }

    @XmlTransient
    private List<DataFieldUpdateEventListener> dataFieldUpdateEventListeners;
    @XmlTransient
    private ArrayBlockingQueue<Runnable> fireEventQueue;
    // Capacity of the event queue; once 180 Runnables are waiting, further offers are dropped with
    // a warning.
    private final int EVENT_Q_SIZE = 180;

    private final Object LockStopRequested = new Object();
    @XmlElement(required = true)

    private String description;

    @XmlElement(required = true)
    public NetworkCompareMessage.Type compareLevel = NetworkCompareMessage.Type.Ignore;
    @XmlElement(required = true)

    private int offset;
    @XmlElement(required = true)

    private int size;
    @XmlElement(required = true)
    private boolean readonly;
    private V data;
    public boolean isMappedToPdo = false;

    public DataField(String description, int offset, int size, boolean readonly, V data) {

        super();
        this.data = data;
        this.description = description;
        this.offset = offset;
        this.size = size;
        this.readonly = readonly;
        init();
    }

    public DataField() {

        init();
    }

    private void init() {

        // CopyOnWriteArrayList makes the listener loop iterate over a snapshot, so adding or
        // removing listeners during a notification raises no ConcurrentModificationException.
        dataFieldUpdateEventListeners = new CopyOnWriteArrayList<DataFieldUpdateEventListener>();
        fireEventQueue = new ArrayBlockingQueue<Runnable>(EVENT_Q_SIZE);

    }

    public V getData() {

        return data;
    }

    public void setData(V data) {

        this.data = data;
    }

    abstract T copyOf();

    // Copies another same-subtype field's value into this one by delegating to the wrapped data;
    // description, offset and size stay unchanged.
    void updateValue(T f) {

        getData().updateValue(f.getData());
    }

    public String getDescription() {

        return description;
    }

    public int getOffset() {

        return offset;
    }

    public int getSize() {

        return size;
    }

    public boolean isReadOnly() {

        return readonly;
    }

    public abstract void encode(ByteBuffer targetBuffer);

    public abstract void decode(ByteBuffer sourceBuffer);

    @Override
    public String toString() {

        // Concatenation renders null data as "null". Booleans shrink to t or f, so description Run
        // with value true gives 'Run'=t.
        String ss = getData() + "";
        if (ss.equals("true")) {

            ss = "t";

        }
        else if (ss.equals("false")) {

            ss = "f";
        }

        return String.format("'%s'=%s", description, ss);

    }

    @Override
    public boolean equals(Object obj) {

        String msg;
        if (obj == null) {
            return false;
        }

        if (obj instanceof DataField) {
            DataField<?, ?> dataField = (DataField<?, ?>) obj;
            // Only the toString texts are compared, so fields of different subtypes count as equal
            // when they render the same description and value text.
            if (this.toString().compareTo(dataField.toString()) == 0) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            msg = "Compare to type incorrect";
            logger.writeSevere(msg);
            return false;
        }
    }

    private void fireDataFieldUpdateEvent(final Object newValue) {

        if (dataFieldUpdateEventListeners != null) {
            offerToFireEventQueue(new Runnable() {
                @Override
                public void run() {

                    fireDataFieldUpdateEventWithoutRun(newValue);
                }
            });
        }
    }

    private void offerToFireEventQueue(Runnable runnable) {

        // offer never blocks; on a full queue it returns false and the Runnable is discarded.
        if (!fireEventQueue.offer(runnable)) {
            logger.writeWarning(getClass().getSimpleName() + " fire event queue full!!!");
        }

    }

    private void fireDataFieldUpdateEventWithoutRun(Object newValue) {

        if (dataFieldUpdateEventListeners != null) {

            for (DataFieldUpdateEventListener listener : dataFieldUpdateEventListeners) {
                // wrap in try ?
                listener.dataFieldUpdateEvent(data);
            }
        }
    }

    public void sextDescription(String description) {

        this.description = description;
    }

}
