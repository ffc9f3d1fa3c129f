/*
 * Starts and stops the gate as a whole. It reads configuration through the shared
 * ConfigurationProcessor, gives the ECR and Terminal sections to their managers, makes each
 * manager the other's DataAppender, then starts ECR monitoring and the terminal side. Nothing
 * starts when the configuration cannot be read.
 */
package org.ixvezo.lan_4gate.Managers;

import android.content.Context;

import org.ixvezo.lan_4gate.Configuration.ConfigurationProcessor;
import org.ixvezo.lan_4gate.Managers.ECRManager.ECRManager;
import org.ixvezo.lan_4gate.Managers.TerminalManager.TerminalManager;

public class GateManager  {

    public GateManager(Context context)
    {
        m_Context = context;
    }

    public void startGate()
    {
        // Both managers must have their configuration and partner set before either starts, since
        // the ECR thread reads its configuration as soon as it runs.
        if (readConfiguration()) {
            createEcr();
            createTerminal();
            m_EcrManager.startMonitoring();
            m_TerminalManager.start(m_Context);
        }
    }

    public void stopGate()
    {
        // The terminal side stops first, then the ECR thread is interrupted; this must follow a
        // successful startGate, because stopMonitoring expects a running thread.
        m_TerminalManager.stop();
        m_EcrManager.stopMonitoring();
    }

    private boolean readConfiguration() {
       return ConfigurationProcessor.getInstance().readConfig(m_Context);
    }

    private void createEcr()
    {
        m_EcrManager.setConfiguration(ConfigurationProcessor.getInstance().getConfiguration().getECR());
        m_EcrManager.setDataAppender(m_TerminalManager);
    }

    private void createTerminal()
    {
        m_TerminalManager.setConfiguration(ConfigurationProcessor.getInstance().getConfiguration().getTerminal());
        m_TerminalManager.setEcrDataAppender(m_EcrManager);
    }

    private ECRManager m_EcrManager = new ECRManager();
    private TerminalManager m_TerminalManager = new TerminalManager();
    Context m_Context;
}
