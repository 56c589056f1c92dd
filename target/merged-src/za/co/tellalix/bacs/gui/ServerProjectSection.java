package za.co.tellalix.bacs.gui;

/**
 * A named section with its address. It starts active, with setpoint changes enabled and an empty
 * last-change text. The setpoint stays null until setSetpoint is called.
 */
public class ServerProjectSection {
	private String name;
	private String ip;
	private Boolean active;
	private String sp_value;
	private boolean sp_change_enable;
	private String sp_last_change;
	
	public ServerProjectSection(String sname,String sip){
		this.name=sname;
		this.ip=sip;
		this.setActive(true);
		this.setSp_change_enable(true);
		this.setSp_last_change("");
	}

	/**
	 * @param active the active to set
	 */
	public void setActive(Boolean active) {
		this.active = active;
	}

	/**
	 * @return the active
	 */
	public Boolean isActive() {
		return active;
	}

	/**
	 * @param sp_change_enable the sp_change_enable to set
	 */
	public void setSp_change_enable(boolean sp_change_enable) {
		this.sp_change_enable = sp_change_enable;
	}

	/**
	 * @return the sp_change_enable
	 */
	public boolean isSp_change_enable() {
		return sp_change_enable;
	}

	/**
	 * @param sp_last_change the sp_last_change to set
	 */
	public void setSp_last_change(String sp_last_change) {
		this.sp_last_change = sp_last_change;
	}

	/**
	 * @return the sp_last_change
	 */
	public String getSp_last_change() {
		return sp_last_change;
	}

	/**
	 * @param setpoint the sp_value to set
	 */
	public void setSetpoint(String setpoint) {
		this.sp_value = setpoint;
	}

	/**
	 * @return the sp_value
	 */
	public String getSetpoint() {
		return sp_value;
	}
}
