/*
 * Objects that produce a Serializable snapshot and compare against one, returning
 * NetworkCompareMessage results.
 */
package za.co.tellalix.bacs.net.serializable;

import java.io.Serializable;
import java.util.List;

public abstract interface NetworkSerializable {


    public abstract Serializable createSerializable();

    public abstract List<NetworkCompareMessage> compareSerializable(Serializable s);

}
