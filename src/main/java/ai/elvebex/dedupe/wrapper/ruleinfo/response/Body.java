/*
 * Carries one rule's id, its match and mismatch parameters, and a category. Values come in through
 * the four-argument constructor or the setters, and toString joins them into one line.
 */
package ai.elvebex.dedupe.wrapper.ruleinfo.response;

public class Body {
    /**
     * Boxed, so it is null until set; the empty constructor leaves all four fields null.
     */
    Integer ruleId;
    MatchParams matchParams;
    MisMatchParams mismatchParams;
    String category;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Integer getRuleId() {
        return ruleId;
    }

    public void setRuleId(Integer ruleId) {
        this.ruleId = ruleId;
    }

    public MatchParams getMatchParams() {
        return matchParams;
    }

    public void setMatchParams(MatchParams matchParams) {
        this.matchParams = matchParams;
    }

    public MisMatchParams getMismatchParams() {
        return mismatchParams;
    }

    public void setMismatchParams(MisMatchParams mismatchParams) {
        this.mismatchParams = mismatchParams;
    }

    /**
     * Stores each argument by reference. Later changes to the passed parameter objects show
     * through this Body.
     */
    public Body(Integer ruleId, MatchParams matchParams, MisMatchParams mismatchParams, String category) {
        this.ruleId = ruleId;
        this.matchParams = matchParams;
        this.mismatchParams = mismatchParams;
        this.category = category;
    }

    public Body() {
    }

    @Override
    public String toString() {
        // Unset fields print as null. Only category gets single quotes, so category x appears as
        // category='x'.
        return "Body{" +
                "ruleId=" + ruleId +
                ", matchParams=" + matchParams +
                ", mismatchParams=" + mismatchParams +
                ", category='" + category + '\'' +
                '}';
    }
}
