/*
 * Completes words as the user types. A DocumentFilter sees every insert and replace; after one
 * typed character at the end of a word it asks getCompletion for the missing tail, inserts that
 * tail through the filter bypass and queues its selection on the event thread. A key listener then
 * accepts a selected tail on Enter or the right arrow. The word and separator lists set by set,
 * and the completing flag cleared around setText, are the state these paths share.
 */
package com.quatetec.resultJ;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Text field that completes the word being typed from a word list. A word runs from the last
 * separator (a space or an operator such as '>' or '&') to the caret; when the user types at the
 * end of a word and one listed word starts with it (ignoring case), the rest of that word is
 * inserted and left selected, so typing on replaces it and Enter or the right arrow keeps it,
 * with the caret at its end.
 * setText never completes.
 */
public class AutoTextField extends JTextField {

    private List<String> words = new ArrayList<String>();
    private List<Character> separators = new ArrayList<Character>();
    /**
     * False only while setText runs; complete checks it before doing anything.
     */
    private boolean completing = true;

    public AutoTextField() {
        super();
        ((AbstractDocument) getDocument()).setDocumentFilter(new CompletionFilter());
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // These keys are taken over only while a selection is pending. Consuming the event
                // stops any further handling of the key by the field.
                if ((e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_RIGHT)
                        && getSelectionStart() < getSelectionEnd()) {
                    setCaretPosition(getSelectionEnd());
                    e.consume();
                }
            }
        });
    }

    /**
     * Sets the word list and the characters that end a word; a null list disables completion.
     */
    public void set(ArrayList<String> words, Character[] separators) {
        this.words = words != null ? words : new ArrayList<String>();
        this.separators = separators != null ? Arrays.asList(separators) : new ArrayList<Character>();
    }

    @Override
    public void setText(String text) {
        // The old flag is restored rather than set to true, so a nested call keeps the outer
        // state.
        boolean c = completing;
        completing = false;
        try {
            super.setText(text);
        } finally {
            completing = c;
        }
    }

    /**
     * Completion of the word that ends at position end of text: the missing part of the first
     * listed word that starts with it, or null. Empty words and exact matches give null.
     */
    public String getCompletion(String text, int end) {
        int start = end;
        // Walks back from end to just after the nearest separator. For example, text "area>len"
        // with '>' as a separator and end 8 gives start 5 and the word "len"; a listed "Length"
        // then yields "gth".
        while (start > 0 && !separators.contains(text.charAt(start - 1))) {
            start--;
        }
        String word = text.substring(start, end);
        if (word.isEmpty()) {
            return null;
        }
        String lower = word.toLowerCase();
        for (String w : words) {
            // The list is searched in order and the first longer match wins. Null entries are
            // skipped, and a listed word equal to the typed one is not longer, so it gives no
            // completion.
            if (w != null && w.length() > word.length() && w.toLowerCase().startsWith(lower)) {
                return w.substring(word.length());
            }
        }
        return null;
    }

    private class CompletionFilter extends DocumentFilter {

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                throws BadLocationException {
            super.replace(fb, offset, length, text, attrs);
            // The inserted text ends at offset plus its length. A deletion passes null or empty
            // text, so it never triggers a completion.
            complete(fb, offset + (text != null ? text.length() : 0), text);
        }

        @Override
        public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
                throws BadLocationException {
            super.insertString(fb, offset, text, attr);
            complete(fb, offset + (text != null ? text.length() : 0), text);
        }

        /**
         * Completes after one typed character when the caret is at the end of a word.
         */
        private void complete(FilterBypass fb, final int end, String typed) throws BadLocationException {
            // Pastes and other multi-character inserts, deletions and an empty word list all leave
            // the text unchanged.
            if (!completing || typed == null || typed.length() != 1 || words.isEmpty()) {
                return;
            }
            String all = fb.getDocument().getText(0, fb.getDocument().getLength());
            // A following character that is not a separator means the caret is inside a word,
            // where a completion would split it.
            if (end < all.length() && !separators.contains(all.charAt(end))) {
                return;
            }
            final String rest = getCompletion(all, end);
            if (rest != null) {
                // Inserting through the bypass does not run this filter again, so the completion
                // cannot complete itself.
                fb.insertString(end, rest, null);
                // The caret moves with the typed character after this filter returns, so the
                // completion is selected afterwards.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // The text may change before this runs, so the selection is made only if
                        // the document still reaches the end of the completion. The selection runs
                        // from the completion's end back to the typed text, so typing on replaces
                        // it.
                        if (getDocument().getLength() >= end + rest.length()) {
                            setCaretPosition(end + rest.length());
                            moveCaretPosition(end);
                        }
                    }
                });
            }
        }
    }
}
