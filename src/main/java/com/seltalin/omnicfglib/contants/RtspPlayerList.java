/*
 * Holds the package names of supported RTSP players; initListPlayer appends without checking, so
 * each extra call adds a duplicate.
 */
package com.seltalin.omnicfglib.contants;

import java.util.ArrayList;

public class RtspPlayerList {

	private static final String VLC_PLAYER_FREE = "org.videolan.vlc";
	private static ArrayList<String> listPlayer = new ArrayList<>();

	public static ArrayList<String> getSupportListName() {
		return listPlayer;
	}

	public static void initListPlayer() {
		listPlayer.add(RtspPlayerList.VLC_PLAYER_FREE);
	}

}
