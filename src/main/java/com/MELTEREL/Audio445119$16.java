/*
 * Result listener tied to one Audio445119 and AudioItem: each result goes to the owner with the
 * item; responses coded -3 or -1 are kept in lastBadHtml.
 */
package com.MELTEREL;

final class Audio445119$16 implements TrackLoader.ResultListener {
	final Audio445119 owner;
	final AudioItem item;

	Audio445119$16(Audio445119 audio, AudioItem audioitem) {
		super();
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult) {
		Audio445119.access$3300(owner, item, trackresult);
	}

	@Override
	public final void onResponse(String s, int i) {
		if (i == -3 || i == -1)
			owner.lastBadHtml = s;
	}
}
