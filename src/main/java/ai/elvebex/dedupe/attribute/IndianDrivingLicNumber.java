/*
 * Validates a driving licence number by removing every character that is not an ASCII letter or
 * digit, then upper-casing. It is stored only when two letters are followed by exactly 13 digits.
 */
package ai.elvebex.dedupe.attribute;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
* Accepted driving licence numbers have 15 characters: a two-letter state code followed by 13 digits.
*/

public class IndianDrivingLicNumber implements Attributes<String>
{
	String value;
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override	
	public boolean validate(String value) {
		// For example, 'ab-01 2345 6789012' becomes 'AB0123456789012'.
		String clean_value = value.trim().replaceAll("([^0-9a-zA-Z])","").toUpperCase();
		Pattern pattern = Pattern.compile("[A-Z]{2}[0-9]{13}");
		Matcher matcher = pattern.matcher(clean_value);
		boolean isValid = matcher.matches();
		if(isValid)
		{
			setValue(clean_value);
			return true;
		}
		else
		{
			return false;
		}
	}
}
