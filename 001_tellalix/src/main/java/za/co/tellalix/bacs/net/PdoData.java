/*
 * Holds eight data values with a function and type code, as a Lapsable given a lapse value on
 * construction.
 */
package za.co.tellalix.bacs.net;

public class PdoData extends Lapsable {
	protected int[] data;
	protected int functionCode;
	protected int typeCode;
	
	public PdoData(){
		super(50000);
		data = new int[8];
		functionCode = 2;
		typeCode = 0;
	}
	
	public PdoData(MicroMessage m){
		super(30000);
		
		// A non-PDO message leaves data null.
		if(m.isPodo()){
			data = m.data;
			functionCode = m.functionCode;
			typeCode = m.typeCode;
		}
	}
	
	public void setData(int[] data) {
		refresh();
		
		// Copies element by element; longer input throws, shorter input keeps the old tail.
		for(int j = 0; j < data.length; j++){
			this.data[j] = data[j];
		}
	}

	public int[] getData() {
		return data;
	}
	
}
