/*
 * Validates a voter ID by removing characters other than ASCII letters and digits, then
 * upper-casing. It is stored only when three letters come before exactly seven digits.
 */
package ai.elvebex.dedupe.attribute;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
* Accepted voter IDs (EPIC numbers) have 10 characters: three letters followed by 7 digits.
*/

public class IndianVoterID implements Attributes<String>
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
		// For example, 'abc 123-4567' becomes 'ABC1234567'.
		String clean_value = value.trim().replaceAll("([^0-9a-zA-Z])","").toUpperCase();
		Pattern pattern = Pattern.compile("[A-Z]{3}[0-9]{7}");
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
