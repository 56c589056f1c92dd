/*
 * Represents a fan coil wall thermostat node, type code 5 under a host of type code 4, whose live
 * state sits in two PDO snapshots. update copies each incoming FanCoilPdo1 or FanCoilPdo2 into the
 * matching snapshot and raises a change event when the content differs. The many getters then read
 * flags and values straight from those snapshots. The measurement unit and multi-loop flag are
 * read from the SDO list instead. Settings-node status, occupancy state, override label and fan
 * speed text are derived from those getters.
 */
package za.co.tellalix.bacs.net.mlm;

import java.awt.Color;
import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import za.co.tellalix.bacs.net.data.DataObject;
import za.co.tellalix.bacs.net.data.DataObjectState;
import za.co.tellalix.bacs.net.data.FanCoilPdo1;
import za.co.tellalix.bacs.net.data.FanCoilPdo2;
import za.co.tellalix.bacs.net.data.ModeTemp;
import za.co.tellalix.bacs.net.data.Pdo;
import za.co.tellalix.bacs.net.data.RealField;
import za.co.tellalix.bacs.net.data.enums.OccupancyState;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.tools.Ref;

public class FanCoilWallStatNode extends Node implements 
		 MasterCapableNodeInterface{
	
	private static final long serialVersionUID = 2148481987949334896L;

	/** Color of Control */
	public static final Color colorControl = new Color(214, 217, 223);

	/** Fan coil PDO 1 */
	@XmlElement(required = true)
	protected FanCoilPdo1 fancoilPdo1 ;
	
	/** Fan coil PDO 2 */
	@XmlElement(required = true)
	protected FanCoilPdo2 fancoilPdo2 ;
	
	/**
	 * Leaves both PDO snapshots null; the fields are XmlElement-required, so on this path
	 * unmarshalling is what fills them.
	 */
	public FanCoilWallStatNode(){
		super();
	}
	
	/**
	 * Both PDO snapshots are built over this node's SDO list as set up by the base constructor.
	 */
	public FanCoilWallStatNode( int channelNo, int nodeId, int[] hwflsgs ) {
		super( channelNo, nodeId, hwflsgs );
		this.fancoilPdo1 = new FanCoilPdo1(this.getSdoList());
		this.fancoilPdo2 = new FanCoilPdo2(this.getSdoList());
	}
	
	public FanCoilWallStatNode( int channelNo, int nodeId ) {
		this( channelNo, nodeId, new int[]{} );
	}

	/**
	 * A fresh array of SDO indices is built on each call, so a caller changing it does not affect
	 * later calls.
	 */
	@Override
	public int[] getSdosToQ() {
		return new int[] { 1, 2, 3, 4,  //product info
				11,					//MLM field
				13,
				24, 25,   //User Timers
				40, 41, 42, 43, //switch prog state/at/until/value 
				44,
				45,
				46,
				47,
				50}; // network interface
	}

	public List<NetworkCompareMessage> compareSerializable( Serializable serializable ) {
		return null;
	}
	
	/**
	 * Looks the name up in PDO 1 first, then PDO 2, with -1 meaning no match. A name found in both
	 * resolves to PDO 1, and null is returned when neither has it.
	 */
	@Override
	public <T> T getFieldValueForNonMappedPdoData(String fieldName) {
			int index = this.fancoilPdo1.getFieldByNameAndIsNotMappedToSdo(fieldName);
			if(index != -1){
				return this.fancoilPdo1.getFieldValueAtIndex(index);
			}
			index = this.fancoilPdo2.getFieldByNameAndIsNotMappedToSdo(fieldName);
			if(index != -1){
				return this.fancoilPdo2.getFieldValueAtIndex(index);
			}
		return null;
	}
	
	/**
	 * The base class gets the first chance, with a null change reference; if it handles the
	 * object, true is returned and dataChangedRef is untouched. Otherwise any PDO also updates the
	 * loop number, and a FanCoilPdo1 or FanCoilPdo2 is matched by runtime type to its snapshot.
	 * Other objects leave the result false. dataChangedRef must be non-null whenever a fan coil
	 * PDO reaches this point.
	 */
	@Override
	public synchronized boolean update( DataObject dataObject, DataObjectState dataObjectState, Ref<Boolean> dataChangedRef ) {
		boolean ret = super.update(dataObject, dataObjectState, null);
		if( !ret ) {
			if( dataObject instanceof Pdo ) {
				Pdo pdo = (Pdo) dataObject;
                this.setLoopNo( pdo.getLoopNo() );
			}
			Pdo targetObject = null;
			if(dataObject instanceof FanCoilPdo1 )
			{
				targetObject = this.fancoilPdo1; 
			}else if(dataObject instanceof FanCoilPdo2 )
			{
				targetObject = this.fancoilPdo2; 
			}
			if( targetObject != null ) 
			{
				// Equality is checked before copying; after copyFieldValues the snapshot would
				// equal the input and no change could be reported.
				boolean dataChanged = !targetObject.equals( dataObject );
				dataChangedRef.set( dataChanged );
				if(dataChanged) {
					this.fireNodeUpdateDataObjectChanged( dataObject, dataObjectState, -1 );
				}
				targetObject.copyFieldValues( dataObject );
				ret = true;
			}

		}
		return ret;
	}

	@Override
	public double getMeasurement() {
		//ToDo: Use getMeasurementTemperature and unit to define a Measurement Field
		return this.fancoilPdo1.getTemperature();
	}

	public double getChangeOverCold() {
		return this.fancoilPdo1.getChangeOverCold();
	}
	
	/**
	 * Unlike the cold change-over value, the hot one comes from PDO 2.
	 */
	public double getChangeOverHot() {
		return this.fancoilPdo2.geChangeOverHot();
	}
	
	@Override
	public double getSetpoint() {
		return this.fancoilPdo1.getSetpoint();
	}
	
	public boolean isTemperatureInputInUse(){
		return this.fancoilPdo1.isTemperatureInputInUse();
	}
	
	public boolean isChangeOverInputInUse(){
		return this.fancoilPdo1.isChangeOverInputInUse();
	}
	
	public boolean isSetpointInputInUse(){
		return this.fancoilPdo1.isSetpointInputInUse();
	}
	
	public boolean isBackOffBandInUse(){
		return this.fancoilPdo1.isBackOffBandInUse();
	}

	public boolean isReHeatOffInUse() {
		return this.fancoilPdo1.isReHeatOffInUse();
	}
	
	public boolean isFahrenheitOnInUse() {
		return this.fancoilPdo1.isFahrenheitOnInUse();
	}
	
	public boolean isNewFormatInUse() {
		return this.fancoilPdo1.isNewFormatInUse();
	}
	
	public boolean isBackoffBandNode(){
		return this.fancoilPdo1.isBackOffBandInUse() ;
	}

	@Override
	public boolean isCoEnabled(){
		return this.fancoilPdo1.isChangeOverInputInUse() ;
	}
	
	@Override
	public boolean isSpEnabled(){
		return this.fancoilPdo1.isSetpointInputInUse() ;
	}
	
	@Override
	public boolean isMeasureEnabled(){
		return this.fancoilPdo1.isTemperatureInputInUse() ;
	}

	@Override
	public boolean isCntrlOverrideEnabled()
	{
		//ToDo implement isCntrlOverrideEnabled
		return false;
	}

	public boolean isCntrlOverrideOccupancyMode()
	{
		//ToDo implement isCntrlOverrideOccupancyMode
		return false;
	}
	
	public FanCoilPdo2.OperationStatus getOperationStatus() {
		return this.fancoilPdo2.getOperationStatus();
	}
	
	public FanCoilPdo2.RelaysFanSpeed getRelayFanSpeed() {
		return this.fancoilPdo2.getRelayFanSpeed();
	}

	/**
	 * Splits the fan speed's string form before each uppercase letter and swaps the first two
	 * pieces, so LowSpeed gives "Speed Low". A single word such as Off is returned unchanged, and
	 * pieces after the second are dropped.
	 */
	public String getRelayFanSpeedStr(){
		String fanSpeed = this.fancoilPdo2.getRelayFanSpeed().toString();
		String [] fanSpeedMulti = fanSpeed.split("(?=\\p{Upper})");
		String retStr ="";
		if( fanSpeedMulti.length > 1  ){
			retStr = fanSpeedMulti[1] + " " + fanSpeedMulti[0];
		}else{
			retStr = fanSpeedMulti[0];
		}
		return retStr;
	}
	
	/**
	 * Fan speed as a percentage
	 *  33 LowSpeed
	 *  67 MediumSpeed
	 *  100 HighSpeed
	 *  0 otherwise
	 * @return the fan speed percentage
	 */
	public int getRelayFanSpeedPerc() {
		return getRelayFanSpeedPerc( getRelayFanSpeed() );
	}
	
	/**
	 * Fan speed as a percentage
	 *  33 LowSpeed
	 *  67 MediumSpeed
	 *  100 HighSpeed
	 *  0 otherwise
	 * @param rfs the relay fan speed
	 * @return the fan speed percentage
	 */
	public static int getRelayFanSpeedPerc(FanCoilPdo2.RelaysFanSpeed rfs) {
		int retVal = 0;
		switch( rfs ){
			case LowSpeed:
				retVal = 33;
				break;
			case MediumSpeed:
				retVal = 67;
				break;
			case HighSpeed:
				retVal = 100;
				break;
			default:
				break;
		}
		return retVal;
	}
	
	public FanCoilPdo2.ControlMode getCurrentControlMode() {
		return this.fancoilPdo2.getCurrentControlMode();
	}
	
	
	public FanCoilPdo2.ControlMode getModeWhenUnOccupied() {
		return this.fancoilPdo2.getModeWhenUnOccupied();
	}
	
	public FanCoilPdo2.ControlMode getModeWhenAux() {
		return this.fancoilPdo2.getModeWhenAirAux();
	}
	
	public boolean isHeaterRelayOn() {
		return this.fancoilPdo2.isHeaterRelayOn();
	}
	
	public int getColdValvePerc() {
		return this.fancoilPdo2.getColdValvePerc();
	}
	
	public boolean isColdValveOn() {
		return this.fancoilPdo2.isColdAcOn();
	}

	public int getHotValvePerc(){
		return this.fancoilPdo2.getHotValvePerc();
	}
	
	public boolean isHotValveOn(){
		return this.fancoilPdo2.isHotAcOn();
	}
	
	public int getFanSpeedPerc() {
		return this.fancoilPdo2.getFanSpeedPerc();
	}
	
	/**
	 * Gets the current occupancy state of the unit
	 * @return true if unoccupied
	 */
	public boolean isUnOccupied() {
		return this.fancoilPdo2.isUnOccupied();
	}

	/**
	 * Gets the current Aux state of the unit
	 * @return the Aux state
	 */
	public boolean isAux() {
		return this.fancoilPdo2.isAux();
	}
	
	public boolean isModeInUse() {
		return fancoilPdo2.isModeInUse();
	}
	
	public boolean isOccupancyModeInUse() {
		return fancoilPdo2.isOccupancyModeInUse();
	}
	
	public boolean isAuxModeInUse() {
		return fancoilPdo2.isAuxModeInUse();
	}
	
	public boolean isFanSpeedInUse() {
		return fancoilPdo2.isFanSpeedInUse();
	}
	
	/**
	 * Unit text comes from field 1 of SDO 10, which must be a RealField.
	 */
	@Override
	public String getMeasurementUnit() {
		return ((RealField) this.getSdoList().getSdoByIndex( 10 ).getFieldByIndex( 1 )).getData().gextUnit();
	}
	
	/**
	 * Reads field 7 of SDO 13 and unboxes it as a Boolean.
	 */
	public boolean isMultiLoopEnabled(){
		return (Boolean)this.getSdoList().getSdoByIndex( 13 ).getFieldValueAtIndex( 7 ); 
	}
	
	/**
	 * Plain concatenation with no separator: a measurement of 21.5 and unit "C" give "21.5C".
	 */
	public String getMeasurementWithUnit() {
		return this.getMeasurement() + this.getMeasurementUnit();
	}
	
	/**
	 * Logs the serial and six flags on every call. The node counts as a settings node when any of
	 * measurement, setpoint, change-over, back-off band or control override is enabled. The
	 * occupancy override flag is logged but does not decide the result.
	 */
	@Override
	public boolean isSettingsNode()
	{
		String nodeTxt = this.getSerialNumber();
		boolean measure =  this.isMeasureEnabled();
		boolean sp =  this.isSpEnabled();
		boolean co =  this.isCoEnabled();
		boolean bob =  this.isBackoffBandNode();
		boolean co1 =  this.isCntrlOverrideEnabled();
		boolean co2 =  this.isCntrlOverrideOccupancyMode();
		logger.writeInfo(nodeTxt+" "+measure +" "+ sp +" "+ co +" "+ bob+" "+ co1 +"||"+ co2);
		if( !measure && !sp && !co && !bob && !co1 ){
			return false;
		}
			return true;
	}

	public boolean isOverride() {
		if(fancoilPdo2.getOperationStatus() == FanCoilPdo2.OperationStatus.Override){
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Labels the control mode: Off uses the enum's own string, FanOnly stays FanOnly,
	 * AutoFanAutoTemp becomes "Full Auto" and ManualFanAutoTemp becomes "Auto". Any other mode
	 * gives the empty string.
	 */
	public String getOverridStr() {
		String retStr = "";
		switch (fancoilPdo2.getCurrentControlMode() ) {
			case Off:
				retStr = FanCoilPdo2.ControlMode.Off+"";
				break;
			case FanOnly:
				retStr = "FanOnly";
				break;
			case AutoFanAutoTemp:
				retStr = "Full Auto";
				break;
			case ManualFanAutoTemp:
				retStr = "Auto";
				break;
			default:
				break;
		}
		return retStr;
	}

	public boolean isRemoteStat()
	{
		//ToDo
		return false;
	}

	/**
	 * Codes 5 here and 4 for the host are the values FanCoilNodeGroup switches on to tell the wall
	 * stat from its fan coil.
	 */
	@Override
	public int getTypeCode() {
		return 5;
	}

	@Override
	public int getHostTypeCode() {
		
		return 4;
	}

	public ModeTemp getMode() {
		return fancoilPdo2.getMode();
	}

	/**
	 * Disabled when the occupancy mode input is not in use; otherwise Occ or Un_Occ from the PDO 2
	 * unoccupied flag.
	 */
	public OccupancyState getOccupancyState() {
		if( isOccupancyModeInUse() ){
			if( !isUnOccupied() ){
				return OccupancyState.Occ;
			}
			return OccupancyState.Un_Occ;
		}
		return OccupancyState.Disabled;
	}

}
