/*
 * Mutable bean of match statistics for one comparison: a match type and a match score held as
 * text, whole-number values for date of birth, gender, identity documents, emails and contact
 * numbers, and fractional values for the name, parent-name and address fields. Every field is a
 * boxed type with no default, so any of them reads as null until set, and callers must check
 * before unboxing.
 */
package ai.elvebex.dedupe.core.engine.update.response;

public class MatchStats {
    private String matchType;
    /**
     * Kept as a String rather than a number, so any numeric comparison or sorting needs the caller
     * to parse it first.
     */
    private String matchScore;
    /**
     * Integer wrapper rather than int: a field never set reads as null, and unboxing it into an
     * int throws NullPointerException.
     */
    private Integer dob;
    private Integer gender;
    private Integer pan;
    private Integer ckyc;
    private Integer eia;
    private Integer voterId;
    private Integer passport;
    private Integer drivingLicense;
    private Integer emails;
    private Integer contactNumbers;
    /**
     * The name and address fields use Float, so unlike the identifier fields above they can carry
     * fractional values.
     */
    private Float name;
    private Float fatherName;
    private Float motherName;
    private Float addresses;

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public String getMatchScore() {
        return matchScore;
    }

    public void setMatchScore(String matchScore) {
        this.matchScore = matchScore;
    }

    public Integer getDob() {
        return dob;
    }

    public void setDob(Integer dob) {
        this.dob = dob;
    }

    public Integer getGender() {
        return gender;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public Integer getPan() {
        return pan;
    }

    public void setPan(Integer pan) {
        this.pan = pan;
    }

    public Integer getCkyc() {
        return ckyc;
    }

    public void setCkyc(Integer ckyc) {
        this.ckyc = ckyc;
    }

    public Integer getEia() {
        return eia;
    }

    public void setEia(Integer eia) {
        this.eia = eia;
    }

    public Integer getVoterId() {
        return voterId;
    }

    public void setVoterId(Integer voterId) {
        this.voterId = voterId;
    }

    public Integer getPassport() {
        return passport;
    }

    public void setPassport(Integer passport) {
        this.passport = passport;
    }

    public Integer getDrivingLicense() {
        return drivingLicense;
    }

    public void setDrivingLicense(Integer drivingLicense) {
        this.drivingLicense = drivingLicense;
    }

    public Integer getEmails() {
        return emails;
    }

    public void setEmails(Integer emails) {
        this.emails = emails;
    }

    public Integer getContactNumbers() {
        return contactNumbers;
    }

    public void setContactNumbers(Integer contactNumbers) {
        this.contactNumbers = contactNumbers;
    }

    public Float getName() {
        return name;
    }

    public void setName(Float name) {
        this.name = name;
    }

    public Float getFatherName() {
        return fatherName;
    }

    public void setFatherName(Float fatherName) {
        this.fatherName = fatherName;
    }

    public Float getMotherName() {
        return motherName;
    }

    public void setMotherName(Float motherName) {
        this.motherName = motherName;
    }

    public Float getAddresses() {
        return addresses;
    }

    public void setAddresses(Float addresses) {
        this.addresses = addresses;
    }

}
