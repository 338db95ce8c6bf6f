package com.quavero.laguostkoki2kecil.mp3ceria;

// SKELETON: to be written (issue 6).
public class Audio361878 extends AndromoActivity {
	String lastBadHtml;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	static void access$3300(Audio361878 activity, AudioItem item, StreamInfo info) {
	}

	static void access$5100(Audio361878 activity) {
	}

	static void access$5300(Audio361878 activity) {
	}

	static void access$5500(Audio361878 activity) {
	}
}
