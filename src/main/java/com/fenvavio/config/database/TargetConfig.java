package com.fenvavio.config.database;

import com.fenvavio.config.info.InfolistDB;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A target's configuration, read from its target file
 */
public class TargetConfig {

	private final InfolistDB infolistDB;

	private TargetConfig(InfolistDB infolistDB) {
		this.infolistDB = infolistDB;
	}

	/**
	 * @param path the target file
	 * @return its configuration, or null when it can't be read
	 */
	public static TargetConfig findTargetConfig(String path) {
		try (InputStream in = new FileInputStream(path)) {
			InfolistDB infolistDB = new InfolistDB();
			return infolistDB.createFromStream(in, path) ? new TargetConfig(infolistDB) : null;
		} catch (IOException e) {
			return null;
		}
	}

	public InfolistDB getInfolistDB() {
		return infolistDB;
	}
}
