package im.common.json;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;

/** JSON over Gson. Reading is lenient; a field's leading underscore is left out of its name. */
public final class Json
{
	private static final Gson _gson = new GsonBuilder()
		.setLenient()
		.setFieldNamingStrategy(new FieldNamingStrategy()
		{
			@Override
			public String translateName(Field field)
			{
				return field.getName().replaceFirst("^_", "");
			}
		})
		.create();

	public static <T> T decode(String json, Class<T> type)
	{
		return _gson.fromJson(json, type);
	}

	public static String encode(Object value)
	{
		return _gson.toJson(value);
	}

	private Json() {}
}
