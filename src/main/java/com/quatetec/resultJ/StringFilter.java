/*
 * Filters file names against text a user types, either as a FilenameFilter for directory listings
 * or directly through accept(String). The constructor decides the matching mode once, and each
 * call only applies it.
 */
package com.quatetec.resultJ;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * A file-name filter from the text a user types: empty accepts every name; text with '*' or '?' is
 * a wildcard pattern over the whole name (case-insensitive); other text must appear in the name.
 */
public class StringFilter implements FilenameFilter {

    private final String filter;
    private final Pattern pattern;

    public StringFilter(String filter) {
        // Trimmed, so text that is only spaces counts as empty and accepts every name. toString
        // returns this trimmed text.
        this.filter = filter != null ? filter.trim() : "";
        if (this.filter.contains("*") || this.filter.contains("?")) {
            StringBuilder sb = new StringBuilder();
            for (char c : this.filter.toCharArray()) {
                if (c == '*') {
                    sb.append(".*");
                } else if (c == '?') {
                    sb.append('.');
                } else {
                    // Every other character is quoted, so a '.' or '(' in the text matches
                    // literally. "*.tif" accepts "A.TIF" but not "A.TIFF".
                    sb.append(Pattern.quote(String.valueOf(c)));
                }
            }
            pattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
        } else {
            pattern = null;
        }
    }

    public boolean accept(String name) {
        if (filter.isEmpty()) {
            return true;
        }
        // matches() needs the whole name to fit, so "a*" rejects "ba". The plain contains test is
        // case-sensitive, so "tif" rejects "A.TIF".
        return pattern != null ? pattern.matcher(name).matches() : name.contains(filter);
    }

    @Override
    public boolean accept(File dir, String name) {
        // The directory plays no part; only the name is tested.
        return accept(name);
    }

    @Override
    public String toString() {
        return filter;
    }
}
