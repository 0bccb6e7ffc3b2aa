/*
 * Decides whether a URL satisfies a set of InputValidator rules, each of which picks occurrences
 * of a regular expression in the text. Sequence rules check one numbered occurrence and the other
 * rules check every occurrence. The mode chooses whether all rules must pass or one passing rule
 * is enough. Each check builds a cache keyed by pattern, so rules that share a pattern scan the
 * input only once.
 */
package com.sylazo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RuleMatcher {
    private List<InputValidator> anyRules;
    /**
     * 0 selects matchesAny and 1 selects matchesSequence; any other value makes matches return
     * false.
     */
    private int mode;
    private List<InputValidator> sequenceRules;

    public RuleMatcher() {
        this.anyRules = new ArrayList();
        this.sequenceRules = new ArrayList();
    }

    /**
     * Scanning goes on at the end of each hit, so occurrences never overlap; after an empty match
     * find moves one character on.
     */
    private List<String> findMatches(String pattern, String input) {
        List<String> matches = new ArrayList();
        // An invalid pattern throws PatternSyntaxException here.
        Matcher matcher = Pattern.compile(pattern).matcher(input);
        while (matcher.find()) {
            matches.add(input.substring(matcher.start(), matcher.end()));
        }
        return matches;
    }

    // Every sequence rule must validate its indexed occurrence, and every occurrence of the other rules must validate.
    private boolean matchesSequence(String input) {
        Map<String, List<String>> matchesCache = new HashMap();
        for (InputValidator rule : this.sequenceRules) {
            String pattern = rule.getPattern();
            if (!matchesCache.containsKey(pattern)) {
                matchesCache.put(pattern, findMatches(pattern, input));
            }
            // The limit is a 0-based occurrence index: the pattern \d+ on a1b22c333 finds 1, 22
            // and 333, so limit 1 tests 22 and limit 3 fails the sequence.
            int limit = rule.getLimit();
            if (limit >= matchesCache.get(pattern).size()) {
                return false;
            }
            if (!rule.validate(matchesCache.get(pattern).get(limit))) {
                return false;
            }
        }
        for (InputValidator rule : this.anyRules) {
            String pattern = rule.getPattern();
            if (!matchesCache.containsKey(pattern)) {
                matchesCache.put(pattern, findMatches(pattern, input));
            }
            for (String occurrence : matchesCache.get(pattern)) {
                if (!rule.validate(occurrence)) {
                    return false;
                }
            }
        }
        return true;
    }

    // A single validating occurrence of any rule is enough.
    private boolean matchesAny(String input) {
        Map<String, List<String>> matchesCache = new HashMap();
        for (InputValidator rule : this.sequenceRules) {
            String pattern = rule.getPattern();
            if (!matchesCache.containsKey(pattern)) {
                matchesCache.put(pattern, findMatches(pattern, input));
            }
            // When the indexed occurrence is missing, the rule's isReady result decides whether it
            // still counts as a hit.
            int limit = rule.getLimit();
            if (limit >= matchesCache.get(pattern).size()) {
                if (rule.isReady()) {
                    return true;
                }
            } else if (rule.validate(matchesCache.get(pattern).get(limit))) {
                return true;
            }
        }
        for (InputValidator rule : this.anyRules) {
            String pattern = rule.getPattern();
            if (!matchesCache.containsKey(pattern)) {
                matchesCache.put(pattern, findMatches(pattern, input));
            }
            for (String occurrence : matchesCache.get(pattern)) {
                if (rule.validate(occurrence)) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<InputValidator> getAnyRules() {
        return this.anyRules;
    }

    /**
     * With no rules nothing matches, whatever the mode.
     */
    public boolean matches(String input) {
        if (getRuleCount() == 0) {
            return false;
        }
        switch (this.mode) {
            case 0:
                return matchesAny(input);
            case 1:
                return matchesSequence(input);
            default:
                return false;
        }
    }

    public List<InputValidator> getSequenceRules() {
        return this.sequenceRules;
    }

    public int getRuleCount() {
        return this.anyRules.size() + this.sequenceRules.size();
    }
}
