/*
 * Maps a stored numeric id to a rule for windows that pages ask to open; forId returns null for an
 * id no constant has.
 */
package nextapp.atlas;

public enum NewWindowPolicy {
    /**
     * Flags after the id are openUser, promptUser and openAll, in constructor order rather than
     * field order.
     */
    BLOCK(1, false, false, false),
    PROMPT(2, false, true, false),
    USER(3, true, false, false),
    ALLOW(4, true, false, true);

    public final static NewWindowPolicy DEFAULT = USER;

    private final int id;

    public final static NewWindowPolicy forId(int id) {
        for (NewWindowPolicy policy : NewWindowPolicy.values()) {
            if (policy.id == id) {
                return policy;
            }
        }
        return null;
    }

    private final boolean promptUser;
    private final boolean openUser;
    private final boolean openAll;

    NewWindowPolicy(int id, boolean openUser, boolean promptUser, boolean openAll) {
        this.id = id;
        this.promptUser = promptUser;
        this.openUser = openUser;
        this.openAll = openAll;
    }

    public boolean shouldPrompt(boolean userGesture) {
        return promptUser;
    }

    public boolean shouldOpen(boolean userGesture) {
        // ALLOW opens any request, USER also opens gesture-triggered ones, and BLOCK and PROMPT
        // never open.
        return openAll || (userGesture && openUser);
    }
}
