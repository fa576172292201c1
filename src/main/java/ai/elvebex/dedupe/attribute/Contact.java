package ai.elvebex.dedupe.attribute;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
* Accepted Indian mobile numbers have 10 digits starting with 6 to 9; a leading 0 or country code 91 is dropped.
*/

public class Contact implements Attributes<String>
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
		String clean_value = value.trim().replaceAll("([^0-9])","").replaceAll("^(91|0)(?=[0-9]{10}$)","");
		Pattern pattern = Pattern.compile("[6-9]{1}[0-9]{9}");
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
