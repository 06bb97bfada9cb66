/*
 * Stand-in for the IM library's Protocal, the packet of one message (the library is not served by
 * any registry here). The app calls genFingerPrint() for its message and file ids and getFp() on
 * lost packets; the rest is what the stand-in's sender keeps of a packet while it waits for the
 * relay's acknowledgement.
 */
package net.x52im.mobileimsdk.server.protocal;

import java.util.UUID;

public class Protocal {

	private String dataContent;
	private String to;
	private String fp;
	private int typeu;

	public Protocal(String dataContent, String to, String fp, int typeu) {
		this.dataContent = dataContent;
		this.to = to;
		this.fp = fp;
		this.typeu = typeu;
	}

	/**
	 * A new fingerprint, unique for every call (a random UUID).
	 */
	public static String genFingerPrint() {
		return UUID.randomUUID().toString();
	}

	public String getFp() {
		return fp;
	}

	public String getDataContent() {
		return dataContent;
	}

	public String getTo() {
		return to;
	}

	public int getTypeu() {
		return typeu;
	}
}
