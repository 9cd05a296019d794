package com.minevel.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SubRip (.srt) cues: the text to show at each position of a unit.
 */
public class APSSubtitles {

    private static final Pattern TIMES = Pattern.compile(
            "(\\d+):(\\d{2}):(\\d{2})[,.](\\d{3})\\s*-->\\s*(\\d+):(\\d{2}):(\\d{2})[,.](\\d{3})");

    private final List<int[]> spans = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();

    /** Reads the whole file at url (blocking: call it off the main thread). */
    public static String read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** Blocks are separated by blank lines: an index, "start --> end", then the text lines. */
    public static APSSubtitles parse(String srt) {
        APSSubtitles subtitles = new APSSubtitles();
        for (String block : srt.replace("\uFEFF", "").replace("\r", "").split("\n\\s*\n")) {
            String[] lines = block.trim().split("\n");
            for (int i = 0; i < lines.length; i++) {
                Matcher m = TIMES.matcher(lines[i]);
                if (m.find()) {
                    StringBuilder text = new StringBuilder();
                    for (int j = i + 1; j < lines.length; j++) {
                        text.append(j > i + 1 ? " " : "").append(lines[j].trim());
                    }
                    subtitles.spans.add(new int[]{millis(m, 1), millis(m, 5)});
                    subtitles.texts.add(text.toString());
                    break;
                }
            }
        }
        return subtitles;
    }

    private static int millis(Matcher m, int group) {
        return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
                + Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(m.group(group + 3));
    }

    /** The cue whose span holds positionMs, or "" outside every cue. */
    public String textAt(int positionMs) {
        for (int i = 0; i < spans.size(); i++) {
            if (spans.get(i)[0] <= positionMs && positionMs < spans.get(i)[1]) {
                return texts.get(i);
            }
        }
        return "";
    }
}
