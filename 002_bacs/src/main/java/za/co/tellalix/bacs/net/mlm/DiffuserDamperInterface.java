/*
 * Two getters, an int type and a text neck size, that together select a set of flow coefficients.
 */
package za.co.tellalix.bacs.net.mlm;

/**
 * A diffuser or damper: its diffuser type and neck size key its flow coefficients.
 */
public interface DiffuserDamperInterface {

	int getDiffuserType();

	String getNeckSize();
}
