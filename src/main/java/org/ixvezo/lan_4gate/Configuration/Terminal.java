package org.ixvezo.lan_4gate.Configuration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Terminal {

    @SerializedName("RegistrationTimeout")
    @Expose
	private Integer registrationTimeout = 2000;
    @SerializedName("Device")
    @Expose
	private String device = "Castles";
    @SerializedName("PacketSize")
    @Expose
	private Integer packetSize = 2048;
	@SerializedName("USBPeriod")
	@Expose
	private Integer usbPeriod = 350;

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
	 * The device
	 */
	public String getDevice() {
		return device;
	}

	/**
	 * 
	 * @param device
	 * The device
	 */
	public void setDevice(String device) {
		this.device = device;
	}

	/**
	 * 
	 * @return
	 * The packetSize
	 */
	public Integer getPacketSize() {
		return packetSize;
	}

	/**
	 * 
	 * @param packetSize
	 * The packetSize
	 */
	public void setPacketSize(Integer packetSize) {
		this.packetSize = packetSize;
	}

	/**
	 *
	 * @return
	 * The usbPeriod
	 */
	public Integer getUSBPeriod() {
		return usbPeriod;
	}

	/**
	 *
	 * @param usbPeriod
	 * The usbPeriod
	 */
	public void setUsbPeriod(Integer usbPeriod) {
		this.usbPeriod = usbPeriod;
	}
}
