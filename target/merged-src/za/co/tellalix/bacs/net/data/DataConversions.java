package za.co.tellalix.bacs.net.data;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;

public class DataConversions {
	@XmlElement(name = "unitScale") public ArrayList<UnitScaler> unitScalers = new ArrayList<UnitScaler>();
	
	/**
	 * The first scaler whose type equals key wins. A null key or no match gives null, and null
	 * entries are skipped.
	 */
	public UnitScaler get(String key) {
		if (key != null) {
			for (UnitScaler unitScaler : unitScalers) {
				if (unitScaler != null) {
					if (unitScaler.type.equals(key)) {
						return unitScaler;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Only the enabled flags are taken over, matched by type and case name. Scales, offsets and
	 * units stay as they are. Cases the user set lacks keep their own flag, and user entries not
	 * present here are ignored. The argument must not be null.
	 */
	public void apply(DataConversions usersDataConversions) {
		for (UnitScaler unitScaler : unitScalers) {
			UnitScaler usersUnitScaler = usersDataConversions.get(unitScaler.type);
			for (UnitScalerCase unitScalerCase : unitScaler.cases) {
				if (usersUnitScaler != null) {
					UnitScalerCase usersUnitScalerCase = usersUnitScaler.get(unitScalerCase.name);
					if (usersUnitScalerCase != null) {
						unitScalerCase.enabled = usersUnitScalerCase.enabled;
					}
				}
			}
		}
	}
	
	public void add(UnitScaler unitScaler) {
		unitScalers.add(unitScaler);
	}

	/**
	 * Returns whichever case getEnableCase picks, or null when the type is unknown.
	 */
	public UnitScalerCase getEnabledUnitScalerCase(String key){
		UnitScaler unitScaler = get(key);
		if (unitScaler != null) {
			return unitScaler.getEnableCase();
		}
		return null;
	}
	
	public Double getEnabledUnitScalerCaseScale(String key){
		UnitScaler unitScaler = get(key);
		if (unitScaler != null) {
			UnitScalerCase unitScalerCase = unitScaler.getEnableCase();
			if (unitScalerCase != null) {
				return unitScalerCase.scale;
			}
		}
		return null;
	}
	
	/**
	 * A matching sub-case offset takes priority over the case offset. The result is null when the
	 * type is unknown or no case is enabled.
	 */
	public Integer getEnabledUnitScalerCaseOffset(String key,String subKey){
		UnitScaler unitScaler = get(key);
		if (unitScaler != null) {
			UnitScalerCase unitScalerCase = unitScaler.getEnableCase();
			if (unitScalerCase != null) {
				UnitScalerSubCase unitScalerSubCase = unitScalerCase.getSubCase(subKey);
				if (unitScalerSubCase != null) {
					return unitScalerSubCase.offset;
				} else {
					return unitScalerCase.offset;
				}
			}
		}
		return null;
	}
	
	/**
	 * The same lookup as the offset above, with the sub-case resolution taking priority over the
	 * case resolution.
	 */
	public Double getEnabledUnitScalerCaseResolution(String key,String subKey){
		UnitScaler unitScaler = get(key);
		if (unitScaler != null) {
			UnitScalerCase unitScalerCase = unitScaler.getEnableCase();
			if (unitScalerCase != null) {
				UnitScalerSubCase unitScalerSubCase = unitScalerCase.getSubCase(subKey);
				if (unitScalerSubCase != null) {
					return unitScalerSubCase.resolution;
				} else {
					return unitScalerCase.resolution;
				}
			}
		}
		return null;
	}
	
	public String getEnabledUnitScalerCaseUnitStr(String key){
		UnitScaler unitScaler = get(key);
		if (unitScaler != null) {
			UnitScalerCase unitScalerCase = unitScaler.getEnableCase();
			if (unitScalerCase != null) {
				return unitScalerCase.unit;
			}
		}
		return null;
	}

}
