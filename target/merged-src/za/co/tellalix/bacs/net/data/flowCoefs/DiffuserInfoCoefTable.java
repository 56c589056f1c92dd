package za.co.tellalix.bacs.net.data.flowCoefs;

import java.util.HashMap;

public class DiffuserInfoCoefTable< T >{

	public HashMap<UniqueDiffuser, T> diffuserTypeInfo = new HashMap<UniqueDiffuser, T>();
	
	public String toString(){
		String str = "";
		
		// HashMap iteration order is unspecified, so line order can change between runs.
		for (UniqueDiffuser ud : diffuserTypeInfo.keySet()) {
			T val = diffuserTypeInfo.get(ud);
			
			String fCoef = ud.toString() + " - " + val.toString();
			
			str += fCoef + "\r\n";
		}
		
		return str;
	}

	/**
	 * Returns null when no entry matches. The second argument is matched against neckSize.
	 */
	public T getDiffuserInfo(int typeCode, int throttleDiff) {
		
		// This is a linear scan using equals, rather than a hash lookup by a new key.
		for (UniqueDiffuser ud : diffuserTypeInfo.keySet()) {
			UniqueDiffuser check = new UniqueDiffuser(typeCode, throttleDiff);
			if (ud.equals(check))
				return diffuserTypeInfo.get(ud);
		}
		
		return null;
	}
}
