package com.cyvonia.blld.android.customer.config;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 本地配置文件（token、用户信息、功能配置等）
 * 
 * All keys live in one properties file in the app's files directory. Every save writes the file at
 * once, so a value survives a process restart.
 */
public class PropertiesConfig {

	private static final String CONFIG_FILE = "config.properties";

	/**
	 * 读取配置
	 * 
	 * @return never null; empty when the file does not exist yet or cannot be read
	 */
	public Properties loadConfig(Context context) {
		synchronized (PropertiesConfig.class) {
			Properties props = new Properties();
			File file = getConfigFile(context);
			if (file.exists()) {
				InputStream in = null;
				try {
					in = new FileInputStream(file);
					props.load(in);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
				}
			}
			return props;
		}
	}

	/**
	 * 保存配置
	 * 
	 * A null value removes the key, as Properties cannot hold null.
	 */
	public void saveProperty(Context context, String key, String value) {
		synchronized (PropertiesConfig.class) {
			Properties props = loadConfig(context);
			if (value == null) {
				props.remove(key);
			} else {
				props.setProperty(key, value);
			}
			OutputStream out = null;
			try {
				out = new FileOutputStream(getConfigFile(context), false);
				props.store(out, null);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	private File getConfigFile(Context context) {
		return new File(context.getFilesDir(), CONFIG_FILE);
	}
}
