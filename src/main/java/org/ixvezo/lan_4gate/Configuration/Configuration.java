package org.ixvezo.lan_4gate.Configuration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Configuration {

	@SerializedName("Service")
    @Expose
	private Service service;
	@SerializedName("Logging")
    @Expose
	private Logging logging;
	@SerializedName("ECR")
    @Expose
	private ECR eCR;
	@SerializedName("Terminal")
    @Expose
	private Terminal terminal;
	
	public Configuration()
	{
	}

	/**
	 * 
	 * @return
	 * The service
	 */
	public Service getService() {
		return service;
	}

	/**
	 * 
	 * @param service
	 * The Service
	 */
	public void setService(Service service) {
		this.service = service;
	}

	/**
	 * 
	 * @return
	 * The logging
	 *
	 */
	public Logging getLogging() {
		return logging;
	}

	/**
	 * 
	 * @param logging
	 * The Logging
	 *
	 */
	public void setLogging(Logging logging) {
		this.logging = logging;
	}
	/**
	 * 
	 * @return
	 * The eCR
	 */
	public ECR getECR() {
		return eCR;
	}

	/**
	 * 
	 * @param eCR
	 * The eCR
	 */
	public void setECR(ECR eCR) {
		this.eCR = eCR;
	}

	/**
	 * 
	 * @return
	 * The terminal
	 */
	public Terminal getTerminal() {
		return terminal;
	}

	/**
	 * 
	 * @param terminal
	 * The Terminal
	 */
	public void setTerminal(Terminal terminal) {
		this.terminal = terminal;
	}


}
