package ai.elvebex.dedupe.wrapper.master.response;

/* A golden profile with its source profiles, as Profile. */

public class MatchProfile extends Profile {
}
