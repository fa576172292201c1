/*
 * Carries a match type, an overall matchScore and one value per attribute. Every field is a boxed
 * type with no default, so an attribute that is never set stays null rather than zero.
 */
package ai.elvebex.dedupe.core.engine.create.response;

public class MatchStats 
{
	/**
	 * matchType appears here as well as in Data, and nothing in this class ties the two together.
	 */
	private String matchType;
	private Float matchScore;
	/**
	 * The fields from dob through bankDetails are Integer, while the name and address fields below
	 * are Float, so only the latter can hold fractional values.
	 */
	private Integer dob;
	private Integer gender;
	private Integer pan; 
	private Integer aadhar;
	private Integer voterId; 
	private Integer passport;
	private Integer drivingLicense;
	private Integer emails;
	private Integer contactNumbers;
	private Integer bankDetails;
	private Float fullName;
	private Float fatherFullName;
	private Float fullAddresses;
	
	
	public String getMatchType() {
		return matchType;
	}
	public void setMatchType(String matchType) {
		this.matchType = matchType;
	}
	public Float getMatchScore() {
		return matchScore;
	}
	/**
	 * The parameter is named score, but it sets matchScore, the same field that getMatchScore
	 * reads.
	 */
	public void setMatchScore(Float score) {
		this.matchScore = score;
	}
	public Integer getDob() {
		return dob;
	}
	/**
	 * Setters store the boxed value as given, so passing null clears a previously set value.
	 */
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
	public Integer getAadhar() {
		return aadhar;
	}
	public void setAadhar(Integer aadhar) {
		this.aadhar = aadhar;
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
	public Integer getBankDetails() {
		return bankDetails;
	}
	public void setBankDetails(Integer bankDetails) {
		this.bankDetails = bankDetails;
	}
	public Float getFullName() {
		return fullName;
	}
	public void setFullName(Float fullName) {
		this.fullName = fullName;
	}
	public Float getFatherFullName() {
		return fatherFullName;
	}
	public void setFatherFullName(Float fatherFullName) {
		this.fatherFullName = fatherFullName;
	}
	public Float getFullAddresses() {
		return fullAddresses;
	}
	public void setFullAddresses(Float fullAddresses) {
		this.fullAddresses = fullAddresses;
	}
	
	

}
