/*
 * Builds the Google Cast MediaInfo for a video URL. getMediaInfo combines a MIME type chosen from
 * the URL's ending with movie metadata read from a string-keyed map, and marks the stream as
 * buffered. Missing map entries fall back to the class's default strings.
 */
package com.norrotec.cast;

import android.net.Uri;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import java.util.Map;

public class CastUtilities {

	//static strings
	public static String SUBTITLE_KEY = "subtitle";
	public static String SUBTITLE_DEFAULT = "";
	public static String TITLE_KEY = "title";
	public static String TITLE_DEFAULT = "";
	public static String STUDIO_KEY = "studio";
	public static String STUDIO_DEFAULT = "";
	public static String IMAGE_KEY = "artwork";
	public static String IMAGE_DEFAULT = "http://images.example/assets/img/logo.png";

	/**
	 * The metadata map must be non-null, since getMediaMetadata reads from it directly; the URL is
	 * used both as the content id and to pick the content type.
	 */
	public static MediaInfo getMediaInfo(String videoUrl, Map<String, Object> metadata) {
		return new MediaInfo.Builder(videoUrl).setContentType(
				getContentType(videoUrl)).setStreamType(
				MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(
				getMediaMetadata(metadata)).build();
	}

	/**
	 * Each of the four keys is looked up in turn. A non-null value is cast to String, and a
	 * non-String value throws ClassCastException. A null or absent value gets its default, so the
	 * result always carries a subtitle, a title, a studio and exactly one image.
	 */
	public static MediaMetadata getMediaMetadata(Map<String, Object> metadata) {
		MediaMetadata movieMetadata = new MediaMetadata(
				MediaMetadata.MEDIA_TYPE_MOVIE);

		if (metadata.get(SUBTITLE_KEY) != null) {
			movieMetadata
					.putString(MediaMetadata.KEY_SUBTITLE,
							(String) metadata.get(SUBTITLE_KEY));
		} else {
			movieMetadata.putString(MediaMetadata.KEY_SUBTITLE,
					SUBTITLE_DEFAULT);
		}

		if (metadata.get(TITLE_KEY) != null) {
			movieMetadata.putString(MediaMetadata.KEY_TITLE,
					(String) metadata.get(TITLE_KEY));
		} else {
			movieMetadata.putString(MediaMetadata.KEY_TITLE, TITLE_DEFAULT);
		}

		if (metadata.get(STUDIO_KEY) != null) {
			movieMetadata.putString(MediaMetadata.KEY_STUDIO,
					(String) metadata.get(STUDIO_KEY));
		} else {
			movieMetadata.putString(MediaMetadata.KEY_STUDIO, STUDIO_DEFAULT);
		}

		// The artwork string is parsed into a URI and added as the metadata's single image.
		if (metadata.get(IMAGE_KEY) != null) {
			movieMetadata.addImage(new WebImage(Uri.parse((String) metadata
					.get(IMAGE_KEY))));
		} else {
			movieMetadata.addImage(new WebImage(Uri.parse(IMAGE_DEFAULT)));
		}

		return movieMetadata;
	}
	
	/**
	 * Matches only the exact, case-sensitive ending of the whole string. For example, "a/b.m3u8"
	 * gives the HLS type, but "a/b.m3u8?x=1" or "A.M3U8" fall through to video/mp4, as does any
	 * ending not listed.
	 */
	public static String getContentType(String videoUrl) {
		String returnVal = "video/mp4";
		if (videoUrl.endsWith("m3u8")) {
			returnVal = "application/vnd.apple.mpegurl";
		} else if (videoUrl.endsWith("mpd")) {
			returnVal = "application/dash+xml";
		} else if(videoUrl.endsWith("ism")) {
			returnVal = "application/vnd.ms-sstr+xml";
		}
		return returnVal;
	}

}
