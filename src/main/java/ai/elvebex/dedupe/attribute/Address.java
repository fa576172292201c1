package ai.elvebex.dedupe.attribute;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
* Accepted addresses are any text that holds more than spaces, dots and commas; spaces are folded.
*/

public class Address implements Attributes<String>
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
		String clean_value = value.replaceAll("\\s+"," ").trim().toUpperCase();
		Pattern pattern = Pattern.compile(".*[^ ,.].*");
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
