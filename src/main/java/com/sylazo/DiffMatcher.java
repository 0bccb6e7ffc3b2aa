package com.sylazo;

import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;

import java.util.LinkedList;

/**
 * Character diff of two texts for the logbook, handed on to diff-match-patch: diff gives the
 * changes that turn the old text into the new one, and cleanup merges them into readable runs.
 */
public class DiffMatcher {

    private DiffMatchPatch matcher = new DiffMatchPatch();

    public LinkedList<DiffChange> diff(String oldText, String newText) {
        return toChanges(matcher.diffMain(oldText, newText));
    }

    public void cleanup(LinkedList<DiffChange> changes) {
        LinkedList<DiffMatchPatch.Diff> diffs = new LinkedList<>();
        for (DiffChange change : changes) {
            diffs.add(new DiffMatchPatch.Diff(DiffMatchPatch.Operation.valueOf(change.operation.name()), change.text));
        }
        matcher.diffCleanupSemantic(diffs);
        changes.clear();
        changes.addAll(toChanges(diffs));
    }

    private LinkedList<DiffChange> toChanges(LinkedList<DiffMatchPatch.Diff> diffs) {
        LinkedList<DiffChange> changes = new LinkedList<>();
        for (DiffMatchPatch.Diff diff : diffs) {
            changes.add(new DiffChange(DiffOperation.valueOf(diff.operation.name()), diff.text));
        }
        return changes;
    }

    public enum DiffOperation {
        DELETE, INSERT, EQUAL
    }

    public static class DiffChange {
        public DiffOperation operation;
        public String text;

        public DiffChange(DiffOperation operation, String text) {
            this.operation = operation;
            this.text = text;
        }
    }
}
