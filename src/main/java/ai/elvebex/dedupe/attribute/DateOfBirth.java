package ai.elvebex.dedupe.attribute;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

/*
* Accepted dates of birth are real dates written yyyy-MM-dd, dd-MM-yyyy or dd/MM/yyyy.
	- The value is kept as yyyy-MM-dd.
*/

public class DateOfBirth implements Attributes<String>
{
	String value;
	String[] formats = {"uuuu-MM-dd", "dd-MM-uuuu", "dd/MM/uuuu"};
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override	
	public boolean validate(String value) {
		String clean_value = value.trim();
		for (String format : formats)
		{
			try
			{
				LocalDate date = LocalDate.parse(clean_value, DateTimeFormatter.ofPattern(format).withResolverStyle(ResolverStyle.STRICT));
				setValue(date.toString());
				return true;
			}
			catch (DateTimeParseException e)
			{
				continue;
			}
		}
		return false;
	}
}
