package org.ixvezo.lan_4gate.Configuration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ECR {

	@SerializedName("RegistrationTimeout")
    @Expose
	private Integer registrationTimeout = 2000;
	@SerializedName("Port")
    @Expose
	private Integer port = 20500;
	@SerializedName("IP")
	@Expose
	private String ip = "127.0.0.1";
	@SerializedName("ServerMode")
	@Expose
	private Boolean serverMode = false;

	/**
	 * 
	 * @return
	 * The registrationTimeout
	 */
	public Integer getRegistrationTimeout() {
		return registrationTimeout;
	}

	/**
	 * 
	 * @param registrationTimeout
	 * The RegistrationTimeout
	 */
	public void setRegistrationTimeout(Integer registrationTimeout) {
		this.registrationTimeout = registrationTimeout;
	}

	/**
	 * 
	 * @return
	 * The port
	 */
	public Integer getPort() {
		return port;
	}

	/**
	 * 
	 * @param port
	 * The Port
	 */
	public void setPort(Integer port) {
		this.port = port;
	}

	public String getIp()
	{
		return ip;
	}

	public void setServerMode(Boolean serverMode)
	{
		this.serverMode = serverMode;
	}

	/**
	 * Unboxes the stored Boolean; ECRManager uses it to choose between listening on the port and
	 * dialing IP and port.
	 */
	public boolean getServerMode()
	{
		return this.serverMode;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

}
