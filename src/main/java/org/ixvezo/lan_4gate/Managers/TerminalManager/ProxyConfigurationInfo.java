package org.ixvezo.lan_4gate.Managers.TerminalManager;

/**
 * Address and link ID of one proxied connection, kept as the attachment of its selector key.
 */
public class ProxyConfigurationInfo {

    public ProxyConfigurationInfo ( String IP, int Port, int LinkId ) {
        m_IP = IP;
        m_Port = Port;
        m_LinkId = LinkId;
    }

    public String getIP( ) {return m_IP;}
    public int getPort( ) {return m_Port;}
    public int getLinkId( ) {return m_LinkId;}

    private String m_IP;
    private int m_Port;
    private int m_LinkId;
}
