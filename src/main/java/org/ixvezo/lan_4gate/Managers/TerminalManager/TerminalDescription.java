/*
 * Holds a terminal's name, USB vendor and product IDs and usb-serial driver class; SerialTerminal
 * puts the IDs and class into its probe table.
 */
package org.ixvezo.lan_4gate.Managers.TerminalManager;

public class TerminalDescription {

    public TerminalDescription ( String Name, int VID, int PID, Class DriverType ) {
        m_Name = Name;
        m_VID = VID;
        m_PID = PID;
        m_DriverType = DriverType;
    }

    public String getName( ) {return m_Name;}
    public int getVID( ) {return m_VID;}
    public int getPID( ) {return m_PID;}
    public Class getDriverType( ) {return m_DriverType;}

    private String m_Name;
    private int m_VID;
    private int m_PID;
    private Class m_DriverType;
}
