/*
 * Expands @file command-line arguments by reading the named file and splicing its tokens into the
 * argument list in place of the @ argument. File tokens are not expanded again, so an @ token
 * inside a file stays literal.
 */
package com.sap.tools.webdynpro.smart.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.List;

public class CmdLineHelper {

    private CmdLineHelper() {
    }

    private static List<String> readArguments(String filename) {
        List<String> lines = new ArrayList<String>();
        try (final BufferedReader in = new BufferedReader(new FileReader(filename))) {
            final StreamTokenizer tokenizer = new StreamTokenizer(in);
            tokenizer.resetSyntax();
            tokenizer.eolIsSignificant(false);
            tokenizer.lowerCaseMode(false);
            tokenizer.slashSlashComments(false);
            tokenizer.slashStarComments(false);
            // Codes 0–32 separate tokens and 33–255 build words, so each token is a run of
            // non-blank characters. Quoted text becomes one token without its quotes.
            tokenizer.whitespaceChars(0, 32);
            tokenizer.wordChars(33, 255);
            tokenizer.quoteChar('"');

            // tokenizer.parseNumbers() is not called,
            // therefore tokenizer handles numbers
            // like words
            while (tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
                lines.add(tokenizer.sval);
            }
            // @formatter:off
        } catch (final IOException e) {
            // A missing or unreadable file aborts the whole expansion with an unchecked exception.
            throw new RuntimeException("failed to load command file '" + filename + "'", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // @formatter:on
        return lines;
    }

    public static String[] expandedArgs(String[] args) {
        // @formatter:off
        List<String> expandedArgs = new ArrayList<String>();
        boolean expanded = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("@")) {
                expandedArgs.addAll(CmdLineHelper.readArguments(args[i].substring(1)));
                expanded = true;
            } else {
                expandedArgs.add(args[i]);
            }
        }
        // The array is only rebuilt when an @ argument was seen; otherwise the caller gets back
        // its own array. For example, {"-v","@opts"} with opts holding a "b c" gives {"-v","a","b
        // c"}.
        if (expanded) {
            args = expandedArgs.toArray(new String[expandedArgs.size()]);
        }
        return args;
        // @formatter:on
    }
}
