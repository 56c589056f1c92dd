package za.co.tellalix.bacs.net.mlm;

/**
 * Gives the value of a PDO field by its name, for fields that are not mapped to an SDO.
 */
public interface NonMappedPdoDataFieldGetter {

	<T> T getFieldValueForNonMappedPdoData(String fieldName);
}
