package com.ralbeto.search;

import java.util.Locale;

/**
 * Search terms of a document list: a text matched against the document name or, as a LIKE
 * pattern, against its codes, and a creation-date range. Immutable, so a list load can keep the
 * reference while the user changes the search. Date bounds are epoch milliseconds, 0 = open.
 */
public final class DocumentSearchCriteria {

    private static final DocumentSearchCriteria EMPTY = new DocumentSearchCriteria("", 0L, 0L);

    public final String text;
    public final long fromMillis;
    public final long toMillis;

    public DocumentSearchCriteria(String text, long fromMillis, long toMillis) {
        this.text = text == null ? "" : text.trim();
        this.fromMillis = fromMillis;
        this.toMillis = toMillis;
    }

    public static DocumentSearchCriteria empty() {
        return EMPTY;
    }

    public boolean isEmpty() {
        return !hasText() && fromMillis == 0 && toMillis == 0;
    }

    public boolean hasText() {
        return !text.isEmpty();
    }

    /** Pattern for {@code code LIKE ?}: the text anywhere in the code. */
    public String codeLikePattern() {
        return "%" + text + "%";
    }

    public boolean textMatchesName(String name) {
        return name != null && name.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
    }

    public boolean dateMatches(long epochMillis) {
        return (fromMillis == 0 || epochMillis >= fromMillis) && (toMillis == 0 || epochMillis <= toMillis);
    }
}
