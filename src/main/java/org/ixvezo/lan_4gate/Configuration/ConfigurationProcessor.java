/*
 * Loads and saves one JSON configuration for the whole application through a single shared
 * instance. readConfig fixes the directory to the app's files directory, copies the bundled asset
 * Lan4GateConfiguration.json there when no local copy exists, then reads the file and parses it
 * with Gson into the cached Configuration. saveConfig serializes the cached Configuration back to
 * that same file. Both public operations catch every exception and report only a boolean, so a
 * caller cannot tell a missing file from a parse or I/O error.
 */
package org.ixvezo.lan_4gate.Configuration;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class ConfigurationProcessor {
	
	public static ConfigurationProcessor getInstance(){
		return m_Instance;
	}

	/**
	 * True only when a file exists locally or was copied from assets and its text parses to a
	 * non-null Configuration; an empty file gives false and leaves the cached configuration
	 * untouched.
	 */
	public boolean readConfig(Context context)
	{
		try{
			initConfigDir(context);
			if (checkConfig(context))
			{
				if (parseConfig(readConfigFile()))
					return true;
			}
		}
		catch(Exception e)
		{
			
		}
		return false;
	}

	/**
	 * With no configuration set, createConfig returns an empty string, so nothing is written and
	 * the result is false.
	 */
	public boolean saveConfig(Context context)
	{
		try{
			initConfigDir(context);
			String confString = createConfig(m_CurrentConfiguration);
			if (!confString.isEmpty())
			{
				writeConfigFile(confString);
				return true;
			}

		}catch(Exception e) {
		}
		return false;
	}

	public Configuration getConfiguration()
	{
		return m_CurrentConfiguration;
	}

	public void setConfiguration(Configuration config)
	{
		m_CurrentConfiguration = config;
	}

	private ConfigurationProcessor()
	{
		
	}
	

	private boolean configurationFileExists(File dir)
	{
		File configurationFile = new File(dir, m_Filename);//try open existing config file
		if (configurationFile.exists())
		{
			return true;
		}
		return false;
	}
	
	private boolean checkConfigInFilesDir(Context context)
	{
		File dir = context.getFilesDir();
		if (configurationFileExists(dir))
		{
			return true;
		}
		return false;
	}
	
	private boolean checkConfigInAssets(Context context)
	{
		boolean result = false;
		try
		{
			context.getAssets().open(m_Filename).close();
			result = true;
		}
		catch(Exception e)
		{
			
		}
		return result;
	}
	
	/**
	 * The local copy always wins, so the asset is copied only when no local file exists yet, and
	 * values later written by saveConfig are not overwritten by the asset.
	 */
	private boolean checkConfig(Context context) throws IOException
	{
		if (!checkConfigInFilesDir(context))
			if (checkConfigInAssets(context))
				return copyConfigFromAssets(context);
			else
				return false;
		else
			return true;
	}

	private boolean copyConfigFromAssets(Context context) throws IOException
	{
		if (checkConfigInAssets(context))
		{
			File dst = new File(context.getFilesDir().toString(), m_Filename);
			copyFile(context.getAssets().open(m_Filename), new FileOutputStream(dst));
			return true;
		}
		return false;
	}
	
	/**
	 * Lines are joined without separators, which JSON tolerates as whitespace removal; a missing
	 * file gives an empty string that parseConfig treats as failure.
	 */
	private String readConfigFile() throws IOException
	{
		StringBuffer result = new StringBuffer();

		// The path is fixed on first use from m_ConfigDir, so initConfigDir must run before any
		// read or write.
		if (m_ConfigurationFile == null) {
			m_ConfigurationFile = new File(m_ConfigDir, m_Filename);
		}

		if (m_ConfigurationFile != null)
		{
			if (m_ConfigurationFile.exists()) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(m_ConfigurationFile)));
				try {
					String buffer;
					while ((buffer = reader.readLine()) != null)
						result.append(buffer);
				} finally {
					reader.close();
				}
			}
		}
		return result.toString();
	}

	private void writeConfigFile(String configuration) throws IOException {
		if (m_ConfigurationFile == null) {
			m_ConfigurationFile = new File(m_ConfigDir, m_Filename);
		}
		OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(m_ConfigurationFile));
		writer.write(configuration);
		writer.flush();
		writer.close();
	}

	private boolean parseConfig(String configString) throws JsonIOException, JsonIOException, JsonSyntaxException
	{
		if (!configString.isEmpty())
		{
			m_CurrentConfiguration = new GsonBuilder().create().fromJson(configString, Configuration.class);
			if (m_CurrentConfiguration != null)
				return true;
			else
				return false;
		}
		return false;
	}

	private String createConfig(Configuration configuration) throws JsonIOException, JsonIOException, JsonSyntaxException
	{
		if (configuration != null)
		{
			return new GsonBuilder().create().toJson(configuration);
		}
		return new String();
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns 0 or -1; both streams are closed even when a
	 * read or write throws.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException
	{
	    try {
	      byte[] buffer = new byte[1024];

	      int len = in.read(buffer);
	      while (len > 0) {
	        out.write(buffer, 0, len);
	        len = in.read(buffer);
	      }
	    } finally {
	      in.close();
	      out.close();
	    }
	}

	/**
	 * Only the first Context's files directory is kept; later calls with another Context do not
	 * change it.
	 */
	private void initConfigDir(Context context)
	{
		if (m_ConfigDir == null)
			m_ConfigDir = context.getFilesDir();
	}
	
	private static final ConfigurationProcessor m_Instance = new ConfigurationProcessor();

	private static final String m_Filename = "Lan4GateConfiguration.json";
	private File m_ConfigDir;
	private File m_ConfigurationFile;
	/**
	 * Null until a successful parse or setConfiguration, and getConfiguration returns it as is.
	 */
	private Configuration m_CurrentConfiguration;
}
