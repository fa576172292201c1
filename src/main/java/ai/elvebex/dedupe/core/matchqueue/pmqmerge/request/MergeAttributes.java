/*
 * Carries five string attributes for a merge, with no parsing or checks on any of them;
 * RequestClass in this package holds one of these.
 */
package ai.elvebex.dedupe.core.matchqueue.pmqmerge.request;

public class MergeAttributes {
    private String pan;
    private String aadhar;
    private String voterId;
    private String passport;
    private String dateOfBirthIncorporation;

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getAadhar() {
        return aadhar;
    }

    public void setAadhar(String aadhar) {
        this.aadhar = aadhar;
    }

    public String getVoterId() {
        return voterId;
    }

    public void setVoterId(String voterId) {
        this.voterId = voterId;
    }

    public String getPassport() {
        return passport;
    }

    public void setPassport(String passport) {
        this.passport = passport;
    }

    public String getDateOfBirthIncorporation() {
        return dateOfBirthIncorporation;
    }

    /**
     * Kept as the string given; nothing here checks its format.
     */
    public void setDateOfBirthIncorporation(String dateOfBirthIncorporation) {
        this.dateOfBirthIncorporation = dateOfBirthIncorporation;
    }

    /**
     * All five parameters are Strings, so swapping two of them still compiles; callers must keep
     * this order.
     */
    public MergeAttributes(String pan, String aadhar, String voterId, String passport, String dateOfBirthIncorporation) {
        this.pan = pan;
        this.aadhar = aadhar;
        this.voterId = voterId;
        this.passport = passport;
        this.dateOfBirthIncorporation = dateOfBirthIncorporation;
    }

    /**
     * Leaves every field null.
     */
    public MergeAttributes() {

    }

    @Override
    public String toString() {
        // Labels the output MergeInformation and wraps each value in single quotes, so an unset
        // field prints as 'null'.
        return "MergeInformation{" +
                "pan='" + pan + '\'' +
                ", aadhar='" + aadhar + '\'' +
                ", voterId='" + voterId + '\'' +
                ", passport='" + passport + '\'' +
                ", dateOfBirthIncorporation='" + dateOfBirthIncorporation + '\'' +
                '}';
    }
}
