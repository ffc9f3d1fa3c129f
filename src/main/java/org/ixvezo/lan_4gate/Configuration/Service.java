/*
 * Gson-mapped service settings holding one flag whose initializer keeps it true when the JSON
 * omits the key.
 */
package org.ixvezo.lan_4gate.Configuration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Service {

    @SerializedName("StartServiceOnBoot")
    @Expose
	private Boolean startServiceOnBoot = true;

	/**
	 * 
	 * @return
	 * The startServiceOnBoot
	 */
	public Boolean getStartServiceOnBoot() {
		return startServiceOnBoot;
	}

	/**
	 * 
	 * @param startServiceOnBoot
	 * The StartServiceOnBoot
	 */
	public void setStartServiceOnBoot(Boolean startServiceOnBoot) {
		this.startServiceOnBoot = startServiceOnBoot;
	}

}
