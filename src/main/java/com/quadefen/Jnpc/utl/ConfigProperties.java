/*
 * Properties subclass that also keeps a second table, prop, which initialize fills from the
 * default text.
 */
package com.quadefen.Jnpc.utl;

import com.quadefen.Jnpc.NpcMain;

import java.io.ByteArrayInputStream;
import java.util.Properties;

public class ConfigProperties extends Properties {
	Properties prop=new Properties();

	NpcMain main;
	String strDefault;

	public void initialize(NpcMain main, String strDefault)
	{
		this.strDefault = strDefault;
		this.main = main;
		try {
			// Any load failure is swallowed, leaving prop empty.
			prop.load(new ByteArrayInputStream(this.strDefault.getBytes()));
		} catch (Exception e) {
		}
	}
}
