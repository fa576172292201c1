package ai.elvebex.dedupe.attribute;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
* Accepted Indian passport numbers have a total of 8 characters.
	- One letter as per English alphabet followed by 7 digits.
*/

public class IndianPassportNumber implements Attributes<String>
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
		// The value is cleaned and uppercased before matching, so "a 123-4567" is stored as
		// "A1234567".
		String clean_value = value.trim().replaceAll("([^0-9a-zA-Z])","").toUpperCase();
		// Lower case is allowed here too, but cleaning has already uppercased the input.
		Pattern pattern = Pattern.compile("[a-zA-Z]{1}[0-9]{7}");
		Matcher matcher = pattern.matcher(clean_value);
		boolean isValidPassportNumber = matcher.matches();
		if(isValidPassportNumber)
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
