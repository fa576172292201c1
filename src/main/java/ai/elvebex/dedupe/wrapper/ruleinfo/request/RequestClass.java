/*
 * Holds a rule number and a flag for showing all rules. Callers set them through the two-argument
 * constructor, or through the setters after using the empty constructor.
 */
package ai.elvebex.dedupe.wrapper.ruleinfo.request;

public class RequestClass {
    /**
     * Boxed, so it stays null when no value is given, unlike the primitive flag.
     */
    Integer matchRule;
    boolean showAllRules=false;

    public Integer getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(Integer matchRule) {
        this.matchRule = matchRule;
    }

    public boolean getShowAllRules() {
        return showAllRules;
    }

    public void setShowAllRules(boolean showAllRules) {
        this.showAllRules = showAllRules;
    }

    public RequestClass(Integer matchRule, boolean showAllRules) {
        this.matchRule = matchRule;
        this.showAllRules = showAllRules;
    }

    public RequestClass() {
    }
}
