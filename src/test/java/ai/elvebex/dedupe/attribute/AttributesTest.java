/*
 * Tests that each attribute class either accepts input and exposes its cleaned form through
 * getValue, or refuses it with validate returning false. They also check that the request Body
 * setters keep only cleaned, valid entries, and that Test.main prints a fixed line.
 */
package ai.elvebex.dedupe.attribute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.elvebex.dedupe.wrapper.master.request.Body;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AttributesTest {

	@Test
	void identityNumbersAreCleanedOrRefused() {
		IndianPanNumber pan = new IndianPanNumber();
		assertTrue(pan.validate(" abcde-1234 f "));
		assertEquals("ABCDE1234F", pan.getValue());
		// Four letters and five digits is refused, while five letters, four digits and a letter
		// passes.
		assertFalse(pan.validate("ABCD12345F"));

		IndianVoterID voterId = new IndianVoterID();
		assertTrue(voterId.validate("abc/1234567"));
		assertEquals("ABC1234567", voterId.getValue());
		// Two letters and eight digits is refused; three letters and seven digits passes.
		assertFalse(voterId.validate("AB12345678"));

		IndianDrivingLicNumber drivingLicense = new IndianDrivingLicNumber();
		assertTrue(drivingLicense.validate("mh-14 2011 0012345"));
		assertEquals("MH1420110012345", drivingLicense.getValue());
		// Thirteen characters is refused, where the fifteen-character cleaned form passes.
		assertFalse(drivingLicense.validate("MH14201100123"));

		IndianPassportNumber passport = new IndianPassportNumber();
		assertTrue(passport.validate("j 8369854"));
		assertEquals("J8369854", passport.getValue());
		assertFalse(passport.validate("J836985"));

		IndianCkycNumber ckyc = new IndianCkycNumber();
		assertTrue(ckyc.validate("1234 5678 9012 34"));
		// Fourteen digits passes and thirteen is refused.
		assertFalse(ckyc.validate("1234567890123"));
	}

	@Test
	void aadharNeedsItsPatternAndVerhoeffCheckDigit() {
		IndianAadharNumber aadhar = new IndianAadharNumber();
		assertTrue(aadhar.validate("2341 2341 2346"));
		assertEquals("234123412346", aadhar.getValue());
		// Only the last digit differs from the accepted number, so that digit is checked against
		// the first eleven.
		assertFalse(aadhar.validate("234123412345"));
		// Changing the first digit is also refused, even though the last digit stays the same.
		assertFalse(aadhar.validate("134123412346"));
	}

	@Test
	void contactDetailsAreCleanedOrRefused() {
		EmailID email = new EmailID();
		assertTrue(email.validate(" Anita.Rao@Mail.co.in "));
		assertEquals("anita.rao@mail.co.in", email.getValue());
		assertFalse(email.validate("anita@mail"));
		assertFalse(email.validate("anita mail.com"));

		Contact contact = new Contact();
		assertTrue(contact.validate("+91 98765-43210"));
		assertEquals("9876543210", contact.getValue());
		// A +91 prefix and a leading 0 both reduce to the same ten digits.
		assertTrue(contact.validate("09876543210"));
		assertEquals("9876543210", contact.getValue());
		// Ten digits that start with 1 are still refused.
		assertFalse(contact.validate("1234567890"));
		assertFalse(contact.validate("98765"));
	}

	@Test
	void personalDetailsAreCleanedOrRefused() {
		DateOfBirth dob = new DateOfBirth();
		assertTrue(dob.validate("05/06/1985"));
		// Day/month/year input is reordered to year-month-day, so 05/06 is read as 5 June.
		assertEquals("1985-06-05", dob.getValue());
		assertTrue(dob.validate("1985-06-05"));
		// 31 February has a valid shape but is refused, so the date is checked against the
		// calendar.
		assertFalse(dob.validate("31-02-1985"));
		assertFalse(dob.validate("June 5 1985"));

		FullName name = new FullName();
		assertTrue(name.validate("  anita   k. rao "));
		// Runs of spaces collapse to one, the period is dropped, and letters are uppercased.
		assertEquals("ANITA K RAO", name.getValue());
		assertFalse(name.validate("R2D2"));
		assertFalse(name.validate(" ., "));

		Address address = new Address();
		assertTrue(address.validate(" 12,  MG road "));
		assertEquals("12, MG ROAD", address.getValue());
		// Input made only of punctuation and spaces is refused.
		assertFalse(address.validate(",. ,."));

		Gender gender = new Gender();
		assertTrue(gender.validate(" f. "));
		assertEquals("F", gender.getValue());
		assertFalse(gender.validate("1"));
	}

	@Test
	void wrapperBodyKeepsOnlyCleanedValidValues() {
		Body body = new Body();
		body.setPan(new ArrayList<>(List.of("bad", "abcde1234f")));
		body.setFullAddresses(new ArrayList<>(List.of(" ", " 12 mg road")));
		body.setEmails(new ArrayList<>(List.of("not-an-email")));
		body.setDob("1985-13-01");
		assertEquals(List.of("ABCDE1234F"), body.getPan());
		assertEquals(List.of("12 MG ROAD"), body.getFullAddresses());
		// A list with no valid entry reads back as null, not as an empty list.
		assertNull(body.getEmails());
		// Month 13 fails, so dob stays null.
		assertNull(body.getDob());
	}

	@Test
	void testMainPrintsTheCleanedSample() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is restored in finally, so an exception from main cannot leave later tests
		// writing into this buffer.
		System.setOut(new PrintStream(printed));
		try {
			ai.elvebex.dedupe.attribute.Test.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// trim removes the line separator that println adds.
		assertEquals("null value", printed.toString().trim());
	}
}
