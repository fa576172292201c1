/*
 * Accepts a value when its digits alone form twelve digits starting with 2 to 9 and
 * VerhoeffAlgorithm.validateVerhoeff also passes, then stores those digits.
 */
package ai.elvebex.dedupe.attribute;

import java.util.regex.Pattern;

public class IndianAadharNumber implements Attributes<String>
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
		
		String clean_value = value.trim().replaceAll("([^0-9])","").toUpperCase();
		Pattern aadharPattern = Pattern.compile("[2-9]{1}[0-9]{11}");
		boolean isValidAadhar = aadharPattern.matcher(clean_value).matches();
		if(isValidAadhar)
		{
			// Runs only after the shape check; for example, '2345 6789 0123' cleans to twelve
			// digits before this call.
			isValidAadhar = VerhoeffAlgorithm.validateVerhoeff(clean_value);
		}
		if(isValidAadhar)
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
