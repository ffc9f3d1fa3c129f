/*
 * Gson-mapped logging settings with no field initializers, so any key absent from the JSON leaves
 * its getter returning null and callers must handle that.
 */
package org.ixvezo.lan_4gate.Configuration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Logging {

	@SerializedName("LogSize")
    @Expose
	private Integer logSize;
	@SerializedName("LogArchiveLiveDays")
    @Expose
	private Integer logArchiveLiveDays;
	/**
	 * Stored as an Integer rather than a Boolean, so the JSON value has to be a number for Gson to
	 * read it.
	 */
	@SerializedName("EnableLogging")
    @Expose
	private Integer enableLogging;

	/**
	 * 
	 * @return
	 * The logSize
	 *
	 */
	public Integer getLogSize() {
		return logSize;
	}

	/**
	 * 
	 * @param logSize
	 * The LogSize
	 *
	 */
	public void setLogSize(Integer logSize) {
		this.logSize = logSize;
	}

	/**
	 *
	 * @return
	 * The logArchiveLiveDays
	 *
	 */
	public Integer getLogArchiveLiveDays() {
		return logArchiveLiveDays;
	}

	/**
	 *
	 * @param logArchiveLiveDays
	 * The LogArchiveLiveDays
	 *
	 */
	public void setLogArchiveLiveDays(Integer logArchiveLiveDays) {
		this.logArchiveLiveDays = logArchiveLiveDays;
	}

	/**
	 * 
	 * @return
	 * The enableLogging
	 */
	public Integer getEnableLogging() {
		return enableLogging;
	}

	/**
	 * 
	 * @param enableLogging
	 * The EnableLogging
	 */
	public void setEnableLogging(Integer enableLogging) {
		this.enableLogging = enableLogging;
	}

}
