package unnamed;

/**
 * A profile's `static-challenge "text" 0|1`: the prompt, and whether the response is echoed.
 */
public class ChallengeInfo {

    private final String text;
    private final boolean echo;

    ChallengeInfo(String text, boolean echo) {
        this.text = text;
        this.echo = echo;
    }

    public String getText() {
        return text;
    }

    public boolean isEcho() {
        return echo;
    }

    public boolean isResponseRequired() {
        return true;
    }
}
