package com.quavero.laguostkoki2kecil.mp3ceria;

// SKELETON: to be written (issue 6).
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
