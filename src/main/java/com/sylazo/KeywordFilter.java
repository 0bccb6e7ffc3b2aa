/*
 * Decides whether a message matches a set of plain keywords and a set of regular expressions,
 * either when any rule matches (mode 0, set by the constructor) or only when all do (mode 1).
 * Callers fill the rules through the live sets returned by getKeywords and getRegexes.
 */
package com.sylazo;

import java.util.TreeSet;
import java.util.regex.Pattern;

public class KeywordFilter {

    private TreeSet<String> whitelist;
    private TreeSet<String> blacklist;

    private int filterMode;

    public KeywordFilter() {
        whitelist = new TreeSet<>();
        blacklist = new TreeSet<>();
        filterMode = 0;
    }

    private boolean matchesAllRules(String message) {
        for (String whitelisted : whitelist) {
            // Only the keyword is lowercased, not the message: keyword "Fire" matches "fire
            // alarm", but keyword "fire" does not match "FIRE".
            if (!message.contains(whitelisted) && !message.contains(whitelisted.toLowerCase())) {
                return false;
            }
        }
        for (String blacklisted : blacklist) {
            // Each pattern is compiled on every call; an invalid one throws PatternSyntaxException
            // out of matches.
            if (!Pattern.compile(blacklisted).matcher(message).find()) {
                return false;
            }
        }
        return true;
    }

    private boolean matchesAnyRule(String message) {
        for (String whitelisted : whitelist) {
            if (message.contains(whitelisted) || message.contains(whitelisted.toLowerCase())) {
               return true;
            }
        }
        for (String blacklisted : blacklist) {
            if (Pattern.compile(blacklisted).matcher(message).find()) {
                return true;
            }
        }
        return false;
    }

    public TreeSet<String> getKeywords() {
        return whitelist;
    }

    public boolean matches(String message) {

        if (ruleCount() == 0) {
            return false;
        }
        switch (filterMode) {
            case 0:
                // at least one rule has to match
                return matchesAnyRule(message);
            case 1:
                // every rule has to match
                return matchesAllRules(message);
        }
        return false;
    }

    public TreeSet<String> getRegexes() {
        return blacklist;
    }

    public int ruleCount() {
        return whitelist.size() + blacklist.size();
    }
}
