package ai.elvebex.dedupe.wrapper.ruleinfo.response;

/* The fields that must not match, under the same names as MatchParams. */

public class MisMatchParams extends MatchParams {
}
