/*
 * Holds a registry of supported terminals, keyed by name and created once on class load, together
 * with the list of their names. SerialTerminal gets a TerminalDescription from here by name.
 */
package org.ixvezo.lan_4gate.Managers.TerminalManager;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SupportedTerminals {

    public static SupportedTerminals getInstance( ) {
        return m_Instance;
    }

    public List<String> getSupportedTerminalsNames( ) {
        // Names are already filled by the constructor; they are refilled only if the list is
        // empty.
        if ( m_SupportedTerminalsNames.isEmpty( ) ) {
            fillNames( );
        }
        // Returns the internal list itself, so changes made by a caller alter the registry.
        return m_SupportedTerminalsNames;
    }

    public Map<String, TerminalDescription> getSupportedTerminals( ) {
        // Returns the internal map itself; a lookup for an unknown name gives null.
        return m_SupportedTerminals;
    }

    public TerminalDescription getTerminalDescription( String terminalName ) {
        return m_SupportedTerminals.get( terminalName );
    }


    private SupportedTerminals( ) {
        fillSupportedTerminals( );
        fillNames( );
    }

    private void fillSupportedTerminals( ) {
        String name = "Castles";
        final int vendorID = 0x0CA6;
        final int productID = 0xA050;
        final Class deviceDriver = CdcAcmSerialDriver.class;
        m_SupportedTerminals.put(name, new TerminalDescription( name, vendorID, productID, deviceDriver));
    }

    private void fillNames( ) {
        for ( Map.Entry<String, TerminalDescription> terminalDescription : m_SupportedTerminals.entrySet( ) ) {
            m_SupportedTerminalsNames.add( terminalDescription.getKey( ) );
        }
    }

    private List<String> m_SupportedTerminalsNames = new ArrayList<String>( );
    private Map<String, TerminalDescription> m_SupportedTerminals = new HashMap<String, TerminalDescription>( );
    /**
     * Created when the class loads, so fillSupportedTerminals has run before any caller sees the
     * instance.
     */
    private static final SupportedTerminals m_Instance = new SupportedTerminals( );
}
