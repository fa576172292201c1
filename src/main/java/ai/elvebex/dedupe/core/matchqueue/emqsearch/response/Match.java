/*
 * Plain holder pairing a matching cuid with an integer match rule; Profiles in this package keeps
 * a list of them, and toString prints the cuid in quotes and the rule bare.
 */
package ai.elvebex.dedupe.core.matchqueue.emqsearch.response;

public class Match {
    String matchingCuid;
    Integer matchRule;

    public String getMatchingCuid() {
        return matchingCuid;
    }

    public void setMatchingCuid(String matchingCuid) {
        this.matchingCuid = matchingCuid;
    }

    public Integer getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(Integer matchRule) {
        this.matchRule = matchRule;
    }

    public Match(String matchingCuid, Integer matchRule) {
        this.matchingCuid = matchingCuid;
        this.matchRule = matchRule;
    }

    /**
     * Leaves both fields null until the setters run.
     */
    public Match() {

    }

    @Override
    public String toString() {
        return "Match{" +
                "matchingCuid='" + matchingCuid + '\'' +
                ", matchRule=" + matchRule +
                '}';
    }
}
